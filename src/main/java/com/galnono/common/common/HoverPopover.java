package com.galnono.common.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A floating panel shown next to a view (a camera preview while the pointer hovers a camera row).
 * It covers its root view without taking touches and places its content beside the anchor frame,
 * on a side allowed by the arrow directions, inside the root's bounds. The owner removes it from
 * the root to hide it.
 */
public class HoverPopover extends FrameLayout {
    public static final int ARROW_UP = 1;
    public static final int ARROW_DOWN = 2;
    public static final int ARROW_LEFT = 4;
    public static final int ARROW_RIGHT = 8;

    private final FrameLayout container;
    private Point contentSize = null;

    public HoverPopover(Context context, View content) {
        super(context);
        setClickable(false);
        setFocusable(false);

        container = new FrameLayout(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.BLACK);
        bg.setStroke(2, Color.GRAY);
        bg.setCornerRadius(6);
        container.setBackgroundDrawable(bg);
        container.setPadding(4, 4, 4, 4);
        container.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(container);
    }

    /** Size of the content, without the border. */
    public void setContentSizeForViewInPopover(Point size) {
        this.contentSize = size;
    }

    /** The frame of a view in screen coordinates. */
    public static Rect getViewFrame(View v) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
    }

    /**
     * Adds the popover to root, its content beside frame (screen coordinates) on the first side
     * among below, above, right and left that is allowed by arrowDirections and has room.
     */
    public void showPopover(ViewGroup root, Rect frame, int arrowDirections, boolean animated) {
        if (root == null) {
            return;
        }
        int[] rootLoc = new int[2];
        root.getLocationOnScreen(rootLoc);
        Rect anchor = new Rect(frame);
        anchor.offset(-rootLoc[0], -rootLoc[1]);

        int pad = container.getPaddingLeft() + container.getPaddingRight();
        int w = ((contentSize != null) ? contentSize.x : root.getWidth() / 2) + pad;
        int h = ((contentSize != null) ? contentSize.y : root.getHeight() / 2) + pad;
        int rw = root.getWidth();
        int rh = root.getHeight();

        int x;
        int y;
        if ((arrowDirections & ARROW_UP) != 0 && anchor.bottom + h <= rh) {
            // Below the anchor, the arrow pointing up to it
            x = anchor.centerX() - w / 2;
            y = anchor.bottom;
        } else if ((arrowDirections & ARROW_DOWN) != 0 && anchor.top - h >= 0) {
            x = anchor.centerX() - w / 2;
            y = anchor.top - h;
        } else if ((arrowDirections & ARROW_LEFT) != 0 && anchor.right + w <= rw) {
            x = anchor.right;
            y = anchor.centerY() - h / 2;
        } else if ((arrowDirections & ARROW_RIGHT) != 0 && anchor.left - w >= 0) {
            x = anchor.left - w;
            y = anchor.centerY() - h / 2;
        } else {
            x = (rw - w) / 2;
            y = (rh - h) / 2;
        }
        x = Math.max(0, Math.min(x, rw - w));
        y = Math.max(0, Math.min(y, rh - h));

        LayoutParams lp = new LayoutParams(w, h);
        lp.leftMargin = x;
        lp.topMargin = y;
        container.setLayoutParams(lp);

        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (animated) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(200).start();
        }
    }
}
