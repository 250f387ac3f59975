// Stand-in for DecoView (com.hookedonplay.decoviewlib, not served by any registry): a view drawing
// concentric arcs, one per series, each filled clockwise from the top in proportion to its position
// within its range. An event moves a series to a new position and shows it.
package com.hookedonplay.decoviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;
import java.util.List;

public class DecoView extends View {

    private final List<SeriesItem> series = new ArrayList<SeriesItem>();
    private final List<Float> positions = new ArrayList<Float>();
    private final List<Boolean> visible = new ArrayList<Boolean>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public DecoView(Context context) {
        this(context, null);
    }

    public DecoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * @return the index of the new series, for events that move it
     */
    public int addSeries(SeriesItem item) {
        series.add(item);
        positions.add(item.getInitialValue());
        visible.add(item.getInitialVisibility());
        invalidate();
        return series.size() - 1;
    }

    public void addEvent(DecoEvent event) {
        int index = event.getIndex();
        if (index >= 0 && index < series.size()) {
            // The series jumps straight to the end position and is shown at once in this stub;
            // DecoView itself animates a move event over the event's duration, after its delay.
            positions.set(index, event.getEndPosition());
            visible.set(index, true);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float widest = 0f;
        for (SeriesItem item : series) {
            widest = Math.max(widest, item.getLineWidth());
        }
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f + widest / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f + widest / 2f;
        for (int i = 0; i < series.size(); i++) {
            SeriesItem item = series.get(i);
            if (!visible.get(i)) {
                continue;
            }
            float range = item.getMaxValue() - item.getMinValue();
            float part = (range > 0) ? (positions.get(i) - item.getMinValue()) / range : 0f;
            part = Math.max(0f, Math.min(1f, part));
            bounds.set(left + item.getInset().x, top + item.getInset().y,
                    left + size - widest - item.getInset().x, top + size - widest - item.getInset().y);
            if (part <= 0f || bounds.width() <= 0 || bounds.height() <= 0) {
                continue;
            }
            paint.setColor(item.getColor());
            paint.setStrokeWidth(item.getLineWidth());
            canvas.drawArc(bounds, -90f, 360f * part, false, paint);
        }
    }
}
