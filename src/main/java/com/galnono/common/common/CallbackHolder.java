package com.galnono.common.common;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable span of a TextView that runs a SimpleCallback when tapped
 * (IHUtils.makeTextLinkClickable).
 */
public class CallbackHolder extends ClickableSpan {

    public interface SimpleCallback {
        void onClick();
    }

    private final SimpleCallback callback;

    public CallbackHolder(SimpleCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View widget) {
        if (callback != null) callback.onClick();
    }
}
