package com.galnono.common.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class ReclickableTabHost extends TabHost {

    /**
     * Used for reception of re-click on open tab
     * (overrides stock TabHost to bypass setCurrentTabByTag and setCurrentTab's tab==current check)
     */
    public interface OnReClickListener {
        public void onReClick(String target);
    }

    private OnReClickListener onReClickListener;

    public ReclickableTabHost(Context context) {
        super(context);
    }

    public ReclickableTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Overriden to check for re-click. Other overloads of this are handled internally */
    @Override
    public void setCurrentTab(int index) {
        if (index == getCurrentTab()) {
            if (this.onReClickListener != null)
                this.onReClickListener.onReClick(this.getCurrentTabTag());
        } else {
            super.setCurrentTab(index);
        }
    }

    public OnReClickListener getOnReClickListener() {
        return onReClickListener;
    }

    public void setOnReClickListener(OnReClickListener onReClickListener) {
        this.onReClickListener = onReClickListener;
    }

}
