// Stand-in for the Android wearable support library's WatchViewStub (android.support.wearable.view,
// not served by any registry): a frame that inflates the layout named by its rectLayout (or, when
// none is given, roundLayout) attribute once it is attached, then tells its listener.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private int rectLayout = 0;
    private int roundLayout = 0;
    private boolean inflated = false;
    private OnLayoutInflatedListener listener;

    public WatchViewStub(Context context) {
        this(context, null);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("rectLayout".equals(attrs.getAttributeName(i))) {
                    rectLayout = attrs.getAttributeResourceValue(i, 0);
                } else if ("roundLayout".equals(attrs.getAttributeName(i))) {
                    roundLayout = attrs.getAttributeResourceValue(i, 0);
                }
            }
        }
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
        if (inflated && listener != null) {
            listener.onLayoutInflated(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!inflated) {
            int layout = (rectLayout != 0) ? rectLayout : roundLayout;
            if (layout != 0) {
                LayoutInflater.from(getContext()).inflate(layout, this, true);
            }
            inflated = true;
            if (listener != null) {
                listener.onLayoutInflated(this);
            }
        }
    }
}
