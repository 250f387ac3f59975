/*
 * Drives a stock SeekBar turned a quarter turn. Measurement and size callbacks hand the superclass
 * swapped width and height, and onDraw rotates the canvas back into the view. Touches become
 * progress here rather than in the superclass, with the tracking callbacks and dragging set around
 * them.
 */
package com.galnono.common.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: minimum at the bottom, maximum at the top. isDragging tells whether
 * the user is moving it, so device updates do not fight the finger.
 */
public class VerticalSeekBar extends SeekBar {

    private boolean dragging = false;
    /**
     * Kept because onTouchEvent calls the tracking callbacks itself.
     */
    private OnSeekBarChangeListener listener = null;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        this.listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Swaps width and height so the superclass sizes its drawing for the upright shape.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The superclass measured with swapped specs, so its result is swapped back.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        c.rotate(-90);
        // After the -90 degree turn the drawing would sit above the view. Shifting it by the
        // height brings it back, with the start of the track at the bottom.
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb position depends on the size swapped in onSizeChanged
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setPressed(true);
                setFromTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                setFromTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                setFromTouch(event);
                setPressed(false);
                dragging = false;
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                dragging = false;
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        // Every action is consumed, including ones not listed above, and none reaches SeekBar's
        // own touch handling.
        return true;
    }

    private void setFromTouch(MotionEvent event) {
        int available = getHeight() - getPaddingTop() - getPaddingBottom();
        if (available <= 0) {
            return;
        }
        float y = Math.max(0, Math.min(available, event.getY() - getPaddingTop()));
        // Touches beyond either end are clamped, so the top gives max and the bottom gives 0. With
        // max 100, 200 px of free height and no padding, a touch at y 50 gives 100 - 25 = 75.
        int progress = Math.round(getMax() - (getMax() * y / available));
        // An unchanged value skips both the update and the thumb re-layout.
        if (progress != getProgress()) {
            super.setProgress(progress);
            onSizeChanged(getWidth(), getHeight(), 0, 0);
        }
    }
}
