/*
 * Draws a widget slot that is blocked in the limited version: tapping it opens the lite version
 * dialog. It tags itself "spacer", so AddPageDialog thumbnails disable its clicks. Every child is
 * stretched over the full bounds. Once attached, the inflated device_icon child gets the theme's
 * card background and the card_shadow_layout child gets its shadow setting.
 */
package com.galnono.common.dashboards;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.galnono.common.R;
import com.galnono.common.Utils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.LiteVersionDialog;

public class PlaceHolderBlocked extends FrameLayout {
    public PlaceHolderBlocked(Context context) {
        super(context);
    }

    public PlaceHolderBlocked(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Tagged as spacer placeholder
        setTag("spacer");
        setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LiteVersionDialog lvdlg = new LiteVersionDialog(getContext(), R.string.liteversion_placeholder);
                lvdlg.show();
            }
        });
    }

    public PlaceHolderBlocked(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Ignores gravity and margins: every child fills the whole view, e.g. left 100 and right
        // 400 give each child a width of 300.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Styling runs on attach rather than in the constructor because inflated children are
        // added only after the constructor returns.
        super.onAttachedToWindow();

        // Inside this branch isInEditMode() is false, so the non-edit card background is
        // requested, with white as the fallback when the id is 0 or less.
        if (!isInEditMode()) {
            IHApplication app = (IHApplication) getContext().getApplicationContext();
            View cv = findViewById(R.id.device_icon);
            int padding = (int) Utils.dpToPx(getContext(), 5);
            int resource = app.getIHManager().mCurTheme.getCardBackgroundResource(isInEditMode());
            if (resource > 0) {
                cv.setBackgroundResource(resource);
            } else {
                cv.setBackgroundColor(Color.WHITE);
            }
            cv.setPadding(padding, padding, padding, padding);

            View cs = findViewById(R.id.card_shadow_layout);
            cs.setVisibility((app.getIHManager().mCurTheme.hasCardShadow()) ? View.VISIBLE : View.GONE);
        }
    }
}
