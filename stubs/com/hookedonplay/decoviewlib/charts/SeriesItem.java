// Stand-in for DecoView's SeriesItem (com.hookedonplay.decoviewlib.charts, not served by any registry):
// one arc of a DecoView, with its colour, value range, current position, line width and inset.
package com.hookedonplay.decoviewlib.charts;

import android.graphics.PointF;

public class SeriesItem {

    final int color;
    final float minValue;
    final float maxValue;
    final float initialValue;
    final boolean initialVisibility;
    final float lineWidth;
    final PointF inset;

    private SeriesItem(Builder builder) {
        color = builder.color;
        minValue = builder.minValue;
        maxValue = builder.maxValue;
        initialValue = builder.initialValue;
        initialVisibility = builder.initialVisibility;
        lineWidth = builder.lineWidth;
        inset = builder.inset;
    }

    public int getColor() {
        return color;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getInitialValue() {
        return initialValue;
    }

    public boolean getInitialVisibility() {
        return initialVisibility;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public PointF getInset() {
        return inset;
    }

    public static class Builder {
        private final int color;
        private float minValue = 0f;
        private float maxValue = 100f;
        private float initialValue = 0f;
        private boolean initialVisibility = true;
        private float lineWidth = 30f;
        private PointF inset = new PointF(0f, 0f);

        public Builder(int color) {
            this.color = color;
        }

        public Builder setRange(float minValue, float maxValue, float initialValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.initialValue = initialValue;
            return this;
        }

        public Builder setInitialVisibility(boolean visible) {
            this.initialVisibility = visible;
            return this;
        }

        public Builder setLineWidth(float lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        public Builder setInset(PointF inset) {
            this.inset = inset;
            return this;
        }

        public SeriesItem build() {
            return new SeriesItem(this);
        }
    }
}
