/*
 * Draws a round clock face with twelve tick marks and hour, minute and second hands for the
 * current time in a stored zone id. All three constructors run init, which colours the dial and
 * the two main hands from the theme's primary text colour and makes the second hand red.
 * setTimeZone stores the id and invalidates, so each call leads to an onDraw that reads the clock
 * afresh through now(). onDraw sizes everything from the smaller padded side, and drawHand turns a
 * fraction of a turn into a line from the centre.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Analog clock face showing the time of a chosen time zone (the analog clock widget). The widget
 * calls setTimeZone on every tick, which also redraws the hands.
 */
public class IHAnalogClock extends View {

    /**
     * Null until setTimeZone is first called; now() treats null like AUTO and uses the device's
     * default zone.
     */
    private String mTimeZone = null;
    private final Paint mDialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSecondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IHAnalogClock(Context context) {
        super(context);
        init(context);
    }

    public IHAnalogClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IHAnalogClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The hands take the theme's text colour so they read on the widget background
        int color = Color.GRAY;
        // The one requested attribute sits at index 0; the TypedArray must be recycled, hence the
        // finally, and a theme without that colour leaves grey.
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            color = a.getColor(0, Color.GRAY);
        } finally {
            a.recycle();
        }
        mDialPaint.setColor(color);
        mDialPaint.setStyle(Paint.Style.STROKE);
        mHandPaint.setColor(color);
        mHandPaint.setStrokeCap(Paint.Cap.ROUND);
        mSecondPaint.setColor(Color.RED);
        mSecondPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * A time zone id; null or "AUTO" means the device's zone.
     */
    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
        invalidate();
    }

    private Calendar now() {
        // Any other id goes to TimeZone.getTimeZone, which returns GMT for an id it does not know,
        // so a mistyped zone shows GMT time rather than failing.
        if (mTimeZone != null && !mTimeZone.equalsIgnoreCase("AUTO")) {
            return Calendar.getInstance(TimeZone.getTimeZone(mTimeZone));
        }
        return Calendar.getInstance();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The drawing area is inside the padding; the dial has half the smaller side as radius and
        // is centred in that area.
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(w, h) / 2f;
        // A view no larger than its padding, or not laid out yet, gives a radius of 0 or less, and
        // nothing is drawn.
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;

        // All widths scale with the radius: radius 90 gives stroke 3, and below radius 30 the
        // stroke stays at 1 pixel. The circle is drawn at radius minus stroke so its line stays
        // inside the view.
        float stroke = Math.max(1f, radius / 30f);
        mDialPaint.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, radius - stroke, mDialPaint);
        // Twelve ticks, one every 30 degrees (PI/6); i % 3 == 0 picks 12, 3, 6 and 9, whose ticks
        // start at 0.8 of the radius instead of 0.88 and so are longer.
        for (int i = 0; i < 12; i++) {
            double angle = Math.PI * i / 6;
            float outer = radius - stroke * 2;
            float inner = (i % 3 == 0) ? radius * 0.8f : radius * 0.88f;
            // sin gives the x offset and minus cos the y offset, because screen y grows downwards
            // and angle 0 must point to 12 o'clock.
            canvas.drawLine(cx + (float) (Math.sin(angle) * inner), cy - (float) (Math.cos(angle) * inner),
                    cx + (float) (Math.sin(angle) * outer), cy - (float) (Math.cos(angle) * outer), mDialPaint);
        }

        Calendar time = now();
        // Fractions carry down so the hands move smoothly: at 3:30:00 minutes is 30 and hours is
        // 3.5, half-way between 3 and 4. Calendar.HOUR runs 0 to 11, so hours / 12 stays within
        // one turn.
        float seconds = time.get(Calendar.SECOND);
        float minutes = time.get(Calendar.MINUTE) + seconds / 60f;
        float hours = time.get(Calendar.HOUR) + minutes / 60f;

        mHandPaint.setStrokeWidth(stroke * 2.5f);
        drawHand(canvas, cx, cy, hours / 12f, radius * 0.5f, mHandPaint);
        mHandPaint.setStrokeWidth(stroke * 1.6f);
        drawHand(canvas, cx, cy, minutes / 60f, radius * 0.75f, mHandPaint);
        mSecondPaint.setStrokeWidth(stroke * 0.8f);
        drawHand(canvas, cx, cy, seconds / 60f, radius * 0.8f, mSecondPaint);
        // A small red hub over the common start point of the three hands.
        canvas.drawCircle(cx, cy, stroke * 2, mSecondPaint);
    }

    /** turn: 0..1 of a full turn clockwise from 12 o'clock. */
    private void drawHand(Canvas canvas, float cx, float cy, float turn, float length, Paint paint) {
        // A turn of 0.25 gives angle PI/2, so sin is 1 and cos 0 and the hand points right, to 3
        // o'clock.
        double angle = 2 * Math.PI * turn;
        canvas.drawLine(cx, cy, cx + (float) (Math.sin(angle) * length), cy - (float) (Math.cos(angle) * length), paint);
    }
}
