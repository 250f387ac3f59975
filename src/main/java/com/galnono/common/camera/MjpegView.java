package com.galnono.common.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galnono.common.IHUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Subclass of View which will display an MJPEG stream on the GUI.
 * This class does not do any fetching or connecting to the camera
 * it simply displays a stream consumed via the MjpegInputStream 
 * class.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * The draw thread reads frames from this source; it is set through setSource.
	 */
	private MjpegInputStream source = null;
	/** This is the draw thread we use to display a bitmap on the canvas. */
	private StreamThread streamThread;
	private int overlayTextColor;
	private int overlayBackgroundColor;
	/**
	 * Bit flags: 1 set means top, otherwise bottom; 8 set means left, otherwise right. For
	 * example, 9 means top-left.
	 */
	private int overlayPosition;
	private Paint overlayPaint;
	private int viewWidth, viewHeight;
	/**
	 * 1 is centered, 4 is best fit and 8 is fullscreen; any other value gives computeDestRect a
	 * null rect.
	 */
	private int displayMode;
	private SimpleDateFormat dateFormat;
	
	private boolean showFps = false;
	private boolean showDate = false;
	private volatile boolean playing = false;
	private volatile boolean surfaceReady = false;

	public MjpegView(Context context) {
		super(context);
		init(context);
	}

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		streamThread = new StreamThread(holder, context);
		setFocusable(true);
		overlayPaint = new Paint();
		overlayPaint.setTextAlign(Paint.Align.LEFT);
		overlayPaint.setTextSize(16);
		overlayPaint.setTypeface(Typeface.DEFAULT);
		overlayTextColor = Color.WHITE;
		overlayBackgroundColor = Color.BLACK;
		// Top (1) and left (8)
		overlayPosition = 9;
		// Centered
		displayMode = 1;
		// Both sizes are still 0 before layout; the real size arrives through surfaceChanged and
		// setSize.
		viewWidth = getWidth();
		viewHeight = getHeight();
	}

	/**
	 * A Thread can be started only once, and streamThread is created only in init. A second start
	 * on this view throws IllegalThreadStateException.
	 */
	public void startPlayback() {
		if (source != null) {
			playing = true;
			streamThread.start();
		}
	}

	/**
	 * Clearing playing ends the run loop after the current frame. join waits for that, and it
	 * retries on interrupt so this never returns while the thread is still running.
	 */
	public void stopPlayback() {
	    playing = false;
	    if (source != null) {
	    	try {
	    		source.close();
	    	} catch (Exception e) {
	    		IHUtils.logWarningWithThrowable("IH_MjpegView", "catch Exception hit closing source in stopPlayback", e);
	    	}
	    }
	    boolean retry = true;
	    while (retry) {
	    	try {
	    		streamThread.join();
	    		retry = false;
	    	} catch (InterruptedException e) {
	    		// we will try it again and again...
	    		e.getStackTrace();
	    		IHUtils.logWarningWithThrowable("IH_MjpegView", "catch IOException hit in stopPlayback", e);
			}
	    }
	}
	
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	streamThread.setSize(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Cleared before joining, so the loop stops drawing onto a surface that is going away.
		surfaceReady = false;
        stopPlayback();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	surfaceReady = true;
    }

    /**
     * Sets whether or not to show the current date and time as an overlay.
     * 
     * @param show true to show the date, false to hide
     */
    public void setShowDate(boolean show) {
    	// The format is recreated on every call, even when hiding.
    	dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    	showDate = show;
    }

    /**
     * Sets the source of the input stream. 
     * 
     * @param source
     */
    public void setSource(MjpegInputStream source) {
    	if (source != null) {
    		this.source = source;
    		startPlayback();
    	} else {
			IHUtils.logError("MjpegView", "setSource Error : source is null");
    		// The view's context must be an Activity, otherwise this cast throws.
    		CameraUtils.showCameraError(((Activity) getContext()), true);
    	}
    }

    /**
     * Sets the overlay Paint instance controlling how the overlay text is displayed.
     * 
     * @param p a Paint instance
     */
    public void setOverlayPaint(Paint p) {
    	overlayPaint = p;
    }

    /**
     * Sets the overlay text color. 
     *
     * @param c a color as an RGB int
     */
    public void setOverlayTextColor(int c) {
	overlayTextColor = c;
    }

    /**
     * Sets the overlay background color.
     * 
     * @param c a color as an RGB int
     */
    public void setOverlayBackgroundColor(int c) {
	overlayBackgroundColor = c;
    }

    /**
     * Sets where the overlay is displayed.
     * 
     * @param p position flags (1 for top, 8 for left)
     */
    public void setOverlayPosition(int p) {
	overlayPosition = p;
    }
    
    public void setDisplayMode(int mode) {
    	displayMode = mode;
    }

    public class StreamThread extends Thread {
        private SurfaceHolder holder;
        private Bitmap overlayBitmap;
        private int frameCount = 0;
        private long lastFpsTime;
        private Context context;

        /** Constructor **/
        public StreamThread(SurfaceHolder holder, Context context) {
        	this.holder = holder;
    		this.context = context;
    	}

        /** Computes destination rect depending on display type */
        private Rect computeDestRect(int frameWidth, int frameHeight) {
        	// Example for a 800x480 view with a 640x360 frame: centered gives (80,60,720,420).
        	// Best fit uses ratio 1.78, so the height is 450, which is at most 480, giving
        	// (0,15,800,465). Frames larger than the view get negative offsets in centered mode.
        	Rect destRect = null;
        	if (displayMode == 1) {
				// Centered
				int dx = (viewWidth / 2) - (frameWidth / 2);
				int dy = (viewHeight / 2) - (frameHeight / 2);
				destRect = new Rect(dx, dy, frameWidth + dx, frameHeight + dy);
			} else if (displayMode == 4) {
				// Best fit
				float ratio = (float) frameWidth / frameHeight;
				frameWidth = viewWidth;
				frameHeight = (int) (viewWidth / ratio);
				if (frameHeight > viewHeight) {
					frameHeight = viewHeight;
					frameWidth = (int) (viewHeight * ratio);
				}
				int dx = (viewWidth / 2) - (frameWidth / 2);
				int dy = (viewHeight / 2) - (frameHeight / 2);
				destRect = new Rect(dx, dy, frameWidth + dx, frameHeight + dy);
			} else if (displayMode == 8) {
				// Fullscreen
		        destRect = new Rect(0, 0, viewWidth, viewHeight);
			}
        	return destRect;
        }
        
        /** Sets canvas size (view size) */
    	public void setSize(int width, int height) {
    		// The draw loop holds the same lock while drawing, so the size cannot change in the
    		// middle of a frame.
    		synchronized(holder) {
    			viewWidth = width;
    			viewHeight = height;
    		}
    	}
    	
    	/** Renders overlay text on a filled background */
    	private Bitmap renderText(Paint p, String text) {
            // get text dimensions
            Rect textBounds = new Rect();
            p.getTextBounds(text, 0, text.length(), textBounds);
            // Adds 1 px of padding on each side. The text is shifted by -left+1 and its baseline
            // is centred as bh/2 minus (ascent+descent)/2. The color of p is left set to the text
            // color.
            int bw = textBounds.width() + 2;
            int bh = textBounds.height() + 2;
            // add bitmap
            Bitmap tempBitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(tempBitmap);
            // draw a filled rect as the background
            p.setColor(overlayBackgroundColor);
            tempCanvas.drawRect(0,0,bw,bh,p);
            // draw the text centered
            p.setColor(overlayTextColor);
            tempCanvas.drawText(text, (-textBounds.left)+1, (bh/2)-((p.ascent()+p.descent())/2)+1, p);
            return tempBitmap;
    	}

    	/** thread loop */
    	@Override
    	public void run() {
    		lastFpsTime = System.currentTimeMillis();
    		Paint paint = new Paint();
    		PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
	        // Starts the thread loop
    		while (playing) {
    			// Polls until the surface exists, so no canvas is locked before then.
    			if (!surfaceReady) {
    				continue; // May get an exception if no preview yet or stopped.
    			}
    			// Get canvas
    			Canvas c = holder.lockCanvas();
	            // try to get a frame
    			synchronized(holder) {
    				// Any exception, including from a null frame, ends playback. The error is
    				// shown on the UI thread of the current activity, only when one exists and
    				// playback was not stopped.
    				try {
    					Bitmap bm = source.readFrame();
    					Rect destRect = computeDestRect(bm.getWidth(), bm.getHeight());
    					c.drawColor(Color.BLACK);
    					c.drawBitmap(bm, null, destRect, paint);
    					if (showFps || showDate) {
    						// Prepare for "destination over" blit mode
							paint.setXfermode(mode);
    						if (overlayBitmap != null) {
    							// Determine right position
    							int dy = 0;
    			                // dy is the top edge of the frame, or its bottom edge minus the
    			                // overlay height.
    			                if ((overlayPosition & 1) == 1) {
    			                	dy = destRect.top;
    			                } else {
    			                	dy = destRect.bottom - overlayBitmap.getHeight();
    			                }
    			                int dx = 0;
    			                if ((overlayPosition & 8) == 8) {
    			                	dx = destRect.left;
    			                } else {
    			                	dx = destRect.right - overlayBitmap.getWidth();
    			                }
    			                // Render overlay
    			                c.drawBitmap(overlayBitmap, dx, dy, null);
    						}
							// Back to normal blitting
							paint.setXfermode(null);
							// Increment fps count
							frameCount++;
			                // The overlay text is refreshed at most once per second, and frames
			                // are counted only while an overlay is enabled. For example, 15 frames
			                // in that second give "15 fps". Nothing is drawn until the first
			                // refresh.
			                if ((System.currentTimeMillis() - lastFpsTime) >= 1000) {
			                	String fps = String.valueOf(frameCount) + " fps";
			                	frameCount = 0;
			                	lastFpsTime = System.currentTimeMillis();
			                	// Create a bitmap with the text
			                    if (showFps) {
			                    	overlayBitmap = renderText(overlayPaint, fps);	
			                    } else if (showDate) {
			                    	overlayBitmap = renderText(overlayPaint, dateFormat.format(new Date()));
			                    }
			                }
    					}
    				} catch (Exception e) {
    					// Cancel and log.
    					e.getStackTrace();
    					boolean wasPlaying = playing;
    					playing = false;
    		    		IHUtils.logErrorWithThrowable("IH_MjpegView", "catch Exception hit in run", e);
    		    		final IHMain main = ((IHApplication) context.getApplicationContext()).getMain();
    		    		if (wasPlaying && main.getCurrentActivity() != null)
    		    			main.getCurrentActivity().runOnUiThread(new Runnable() {   				
    		    				@Override
  							    public void run() {
    		    					IHUtils.logError("MjpegView", "Error during stream");
    		    					CameraUtils.showCameraError(main.getCurrentIHDevActivity(), true);	
    		    				}
  							});
    				}
				}
    			// Unlock canvas
                if (c!=null) {
                	// Unlocks only a canvas that was actually locked. Errors are swallowed so the
                	// loop continues.
                	try {
                		holder.unlockCanvasAndPost(c);
                	} catch (Exception e) {
                		// Do nothing.
                		e.printStackTrace();
                	}
                }
	        }
	    }
    }
}
