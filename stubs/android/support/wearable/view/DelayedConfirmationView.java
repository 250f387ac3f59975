// Stand-in for the Android wearable support library's DelayedConfirmationView (android.support.wearable.view,
// not served by any registry): an image with a countdown ring. After start() the ring fills over the
// total time, then the listener hears onTimerFinished; a tap on the view reports onTimerSelected.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * This stub extends ImageView, unlike the wearable library's class, which extends
 * CircledImageView, so the circle background that class draws is absent here.
 */
public class DelayedConfirmationView extends ImageView {

    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }

    private DelayedConfirmationListener listener;
    private long totalTimeMs = 0;
    private long startTime = 0;
    private boolean running = false;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();

    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            running = false;
            invalidate();
            if (listener != null) {
                listener.onTimerFinished(DelayedConfirmationView.this);
            }
        }
    };

    public DelayedConfirmationView(Context context) {
        this(context, null);
    }

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTimerSelected(DelayedConfirmationView.this);
                }
            }
        });
    }

    public void setListener(DelayedConfirmationListener listener) {
        this.listener = listener;
    }

    public void setTotalTimeMs(long totalTimeMs) {
        this.totalTimeMs = totalTimeMs;
    }

    public void start() {
        removeCallbacks(finish);
        startTime = SystemClock.uptimeMillis();
        running = true;
        postDelayed(finish, totalTimeMs);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(finish);
        running = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (running && totalTimeMs > 0) {
            float stroke = Math.max(4f, Math.min(getWidth(), getHeight()) / 16f);
            ringPaint.setStrokeWidth(stroke);
            ringBounds.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
            float done = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) totalTimeMs);
            canvas.drawArc(ringBounds, -90f, 360f * done, false, ringPaint);
            postInvalidateOnAnimation();
        }
    }
}
