// Stand-in for DecoView's DecoEvent (com.hookedonplay.decoviewlib.events, not served by any registry):
// moves one series of a DecoView (by its index) to a new position.
package com.hookedonplay.decoviewlib.events;

public class DecoEvent {

    private final int index;
    private final float endPosition;

    private DecoEvent(Builder builder) {
        index = builder.index;
        endPosition = builder.endPosition;
    }

    public int getIndex() {
        return index;
    }

    public float getEndPosition() {
        return endPosition;
    }

    public static class Builder {
        private final float endPosition;
        private int index = 0;

        public Builder(float endPosition) {
            this.endPosition = endPosition;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public DecoEvent build() {
            return new DecoEvent(this);
        }
    }
}
