/*
 * Shows a camera's snapshots on the watch as a repeating image refresh with a loading animation.
 * startView posts mUrlRunnable, which reads the camera's credentials and fetches the snapshot URL
 * in a background task, then onURLReady starts a SnapImageTask reporting to this class.
 * onRefreshedImage draws the bitmap, clears refreshThread and schedules mRefreshRunnable after
 * refreshRate ms; that runnable starts another task with the stored url, and the loop runs until
 * stopView nulls the handler. refreshThread being non-null marks a fetch in progress, and
 * mIsStarted decides whether arriving images are drawn. Swipes move a PTZ-capable camera.
 */
package com.galnono.common.smartwatch.detailviews;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.camera.CameraImageListener;
import com.galnono.common.camera.SnapImageTask;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.smartwatch.IHListControl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;

public class DetailsCamera extends IHSmartDetailsView implements CameraImageListener
{
	private static final String TAG = "IH_DetailsCamera";
	/**
	 * Delay in ms between frames of the loading animation.
	 */
	private static final int ANIMATION_DELTA_MS = 300;
	private boolean mIsShowingAnimation = false;
	
	private Animation mAnimation = null;
	private Handler mRefreshHandler = null;
	private SnapImageTask refreshThread = null;

	private String login = null;
	private String password = null;
	private HttpGet url = null;
	/**
	 * Delay in ms between receiving one image and requesting the next.
	 */
	private int refreshRate = 500;
	private boolean mIsStarted = false;

	public DetailsCamera(IHDevice dev, IHListControl extension)
	{
		super(dev, extension);
		if (mRefreshHandler == null)
		{
			mRefreshHandler = new Handler();
		}
		// Handler() binds to the looper of the constructing thread, so this object must be built
		// on a thread with a looper.
		mHandler = new Handler();
    }

	@Override
	public void startView()
	{
		super.startView();
		Bundle[] data = new Bundle[1];
		// Set title
		Bundle b = new Bundle();
		b.putInt("layout_reference", AppResources.IdRes.title);
		b.putString("text_from extension", mDevice.getName());
		data[0] = b;
		
		// Show dashboard
		mExtension.ihShowLayout(getLayoutId(), data);
		
		// start updating
		if (mRefreshHandler == null)
		{
			mRefreshHandler = new Handler();
		}
		if (mRefreshHandler != null)
		{
			// The snapshot URL is resolved again on each start. The refresh loop then reuses the
			// stored url.
			mRefreshHandler.post(mUrlRunnable);
		}
		mIsStarted = true;
		startAnimation();

    }
	
	protected Runnable mUrlRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Prevents a second fetch while one is in progress. refreshThread is cleared in
			// onRefreshedImage and stopView.
			if (refreshThread != null)
			{
				IHUtils.logWarning(TAG, "Skipped url runnable cause already running");
				return;
			}
			
			final DevCamera cam = (DevCamera) mDevice;
			if (cam == null)
			{
				// Without a camera, a task is still started, using whatever url is currently
				// stored.
				onURLReady();
			}
			else
			{
				// Get credentials (if any)
				UsernamePasswordCredentials cred  = cam.getHttpCredentials();
				// When the camera has no credentials, login and password keep their earlier
				// values, which are null at first.
				if (cred != null)
				{
					login = cred.getUserName();
					password = cred.getPassword();
				}
				new IHAsyncTask<DevCamera, Void, HttpGet>()
				{
					@Override
					protected HttpGet doInBackground(DevCamera... params)
					{
						return params[0].getSnapshotURL(true);
					}
					@Override
					protected void onPostExecute(HttpGet result)
					{
						// Stores the URL for the refresh loop before starting the first image
						// fetch.
						url = result;
						onURLReady();
					}
				}.launch(cam);
			}
		}
	};
	
	private void onURLReady()
	{
		// Builds a new task for each image and reports the result to this object through the
		// CameraImageListener callbacks.
		refreshThread = new SnapImageTask(null, null, false);
		refreshThread.setListener(this);
		refreshThread.launch(url, login, password);
	}
	
	@Override
	public void stopView()
	{
		mIsStarted = false;
		stopAnimation();
		// With the handler nulled, onRefreshedImage no longer schedules another fetch, which ends
		// the loop. Clearing refreshThread keeps the next start's mUrlRunnable from being skipped.
		// An image still arriving after this is dropped by updateImage because mIsStarted is
		// false.
		if (mRefreshHandler != null && mRefreshRunnable != null)
		{
			mRefreshHandler.removeCallbacks(mRefreshRunnable);
			mRefreshHandler = null;
			refreshThread = null;
		}
	}

	@Override
	public boolean onSwipe(int direction)
	{
		final DevCamera device = (DevCamera) mDevice;
		// Returns true whenever the camera supports PTZ, even for an unmapped direction, and false
		// otherwise.
		if (device.isPTZCapable())
		{
			mExtension.vibrateWatch(); // vibrate
			// Map swipe direction to PTZ move direction
			switch (direction)
			{
				// Swipe directions 0 to 3 map in reverse order to PTZ moves 4 to 1.
				case 0:
					device.movePTZCamera(4);
					break;
				case 1:
					device.movePTZCamera(3);
					break;
				case 2:
					device.movePTZCamera(2);
					break;
				case 3:
					device.movePTZCamera(1);
					break;
				default:
					break;
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Formats the time appended to the title, for example "Porch - 14:05:09".
	 */
	private SimpleDateFormat mSdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	
	private void updateImage(Bitmap bm)
	{
		// The animation stops on every result, including a null bitmap or an image that arrives
		// after the view has stopped.
		stopAnimation();
		
		if (bm != null)
		{
			if (!mIsStarted)
			{
					return;
			}
			IHUtils.logDebug(TAG, "updateImage()");
			String t = mSdf.format(new Date());
			// resize
			mExtension.ihSendBitmap(AppResources.IdRes.image, Bitmap.createScaledBitmap(bm, 220, 148, true));
			mExtension.ihSendText(AppResources.IdRes.title, mDevice.getName() + " - " + t);
			mExtension.ihSetScreenState(2);
  		}
		else
		{
			IHUtils.logWarning(TAG, "Warning : bitmap was null...");
		}
	}

	@Override
	public void cameraImageInProgress(boolean started)
	{
		// Called when a download starts. startAnimation does nothing if the animation is already
		// running.
		startAnimation();
	}

	@Override
	public void cameraImageDownloaded(boolean verifyCert)
	{
	}
	
	/**
	 * When a new image is available; display it and queue up next request.
	 */
	@Override
	public void onRefreshedImage(Bitmap image)
	{
		updateImage(image);
		// Clears the in-progress marker before the next fetch is scheduled.
		refreshThread = null;
		if (mRefreshHandler != null)
		{
			// Reschedule new image fetch
			mRefreshHandler.postDelayed(mRefreshRunnable, refreshRate);
		}
	}

	/**
	 * Handle Runnable that refreshes images every 'refreshRate'
	 */
	protected Runnable mRefreshRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			onURLReady();
		}
	};
	
	@Override
	public int getLayoutId()
	{
		return AppResources.LayoutRes.smartwatch2_details_camera;
	}



	//----------------------------------------------------------------------------------
	// 
	// Animation Utils
	//
	//----------------------------------------------------------------------------------

	private Handler mHandler;
	
	private void startAnimation()
	{
		// The flag keeps a second Animation loop from starting while one is already posting
		// frames.
		if (!mIsShowingAnimation)
		{
			mIsShowingAnimation = true;
			mAnimation = new Animation();
			mAnimation.run();
		}
	}
	
	private void stopAnimation()
	{
		if (mIsShowingAnimation)
		{
			if (mAnimation != null)
			{
				mAnimation.stop();
				// stop() covers a run that is already executing, and removeCallbacks drops the
				// frame already queued.
				mHandler.removeCallbacks(mAnimation);
				mAnimation = null;
			}
			mIsShowingAnimation = false;
		}
	}
	
	private class Animation implements Runnable
	{
        /**
         * Frames cycle 1, 2, 3, 4 and then back to 1. Frame 4 reuses icon 2, so the shown sequence
         * is 1, 2, 3, 2, giving a back-and-forth effect.
         */
        private int mIndex = 1;
		private boolean mIsStopped = false;

		Animation()
		{
            mIndex = 1;
        }
        
        public void stop()
        {
        	mIsStopped = true;
        }
        
        @Override
        public void run()
        {
        	int icon;
            switch (mIndex) {
                case 1:
                    icon = AppResources.DrawableRes.generic_anim_1_icn;
                    break;
                case 2:
                	icon = AppResources.DrawableRes.generic_anim_2_icn;
                    break;
                case 3:
                	icon = AppResources.DrawableRes.generic_anim_3_icn;
                    break;
                case 4:
                	icon = AppResources.DrawableRes.generic_anim_2_icn;
                    break;
                default:
                    IHUtils.logError(TAG, "mIndex out of bounds: " + mIndex);
                    icon = AppResources.DrawableRes.generic_anim_1_icn;
                    break;
            }
            mIndex++;
            if (mIndex > 4) {
                mIndex = 1;
            }

            if (!mIsStopped)
            {
            	updateAnimation(icon);
            }

            // Reposts itself every ANIMATION_DELTA_MS until stopped. After the first frame, later
            // frames run on mHandler's thread.
            if (mHandler != null && !mIsStopped) {
                mHandler.postDelayed(this, ANIMATION_DELTA_MS);
            }

        }

        private void updateAnimation(int anim_drawable)
        {
        	mExtension.ihSendImage(AppResources.IdRes.loading, anim_drawable);
        }
    }

}
