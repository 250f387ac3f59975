/*
 * Shows the photos stored for one ZiBase camera in a Gallery, with the capture date of the
 * selected photo below it, and offers menu actions to delete the selected photo, take a new photo
 * or reload the camera list. onCreate resolves the device from the "camera_uniqueid" extra, and
 * loadCamera picks the matching ZiCamera from the connector's cached camera list. PhotoAdapter
 * downloads each photo's bitmap in its own IHAsyncTask. After a photo is taken or the list is
 * reloaded, the task re-runs loadCamera, creates or refreshes the adapter, and shows the date of
 * position 0. The fields camera, device and adapter are shared by all of these steps.
 */
package com.galnono.common.camera;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.AppResources.DrawableRes;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.AppResources.LayoutRes;
import com.galnono.common.AppResources.MenuRes;
import com.galnono.common.AppResources.StringRes;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.KioskActivity;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_ZiBase;
import com.galnono.common.connectors.zibase.ZiCamera;
import com.galnono.common.connectors.zibase.ZiPhoto;
import com.galnono.common.devices.DevCameraZiBase;
import com.galnono.common.persist.AnalyticsTracker;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class CameraZibaseActivity extends KioskActivity implements Gallery.OnItemSelectedListener {

	private TextView		dateView	= null;
	private Gallery			galleryView	= null;
	
	/**
	 * Null when the device was not resolved or no connector camera matched its two ids;
	 * PhotoAdapter reads camera.photos, so an adapter is only created while this is non-null.
	 */
	private ZiCamera		camera 			= null;
	private DevCameraZiBase	device			= null;
	private ProgressDialog	progressDialog	= null;
	private PhotoAdapter	adapter			= null;
	
	private BitmapFactory.Options bitmapOptions = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKioskAllowBack = true;

        bitmapOptions = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, so a 640x480 photo needs
        // about 600 KB instead of 1.2 MB.
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        // Get parameters
        IHMain main = ((IHApplication) this.getApplicationContext()).getMain();
        Bundle params = getIntent().getExtras();
        String camId = params.getString("camera_uniqueid");
        // Any failed lookup, such as a device that is not a DevCameraZiBase, leaves device null;
        // loadCamera then leaves camera null and no adapter is attached.
        if (camId != null) {
        	try {
        		device = (DevCameraZiBase) main.findDeviceFromUniqueID(camId);
        	}	catch (Exception exp) {}
        }
        
        // Load and display layout
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTitle(params.getString("camera_title"));       
        setContentView(LayoutRes.activity_camzibase);

        Toolbar mToolbar = (Toolbar) findViewById(IdRes.my_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        galleryView = (Gallery) findViewById(IdRes.zicam_gallery);
        dateView = (TextView) findViewById(IdRes.photo_date);
        
        // Load gallery
        loadCamera();
        // The adapter is created only when a camera was found, because its constructor
        // dereferences camera.
        if (camera != null) {
        	adapter = new PhotoAdapter(this);
        	galleryView.setAdapter(adapter);
        	galleryView.setOnItemSelectedListener(this);
        }
        
        AnalyticsTracker.getInstance().trackDeviceIgnored(device);
        // Log
        IHUtils.logInfo("IH_CameraZibaseActivity","onCreate()");
    }
    
    /**
     * Resets camera first so that a camera missing after a reload clears the old one. The first
     * connector camera whose cameraId and cameraId2 both equal the device's ids wins. The equals
     * calls require each connector camera's ids to be non-null.
     */
    private void loadCamera() {
    	camera = null;
		if (device != null) {
			// Get cameras
			IHConn_ZiBase conn = (IHConn_ZiBase) device.getConnector();
			if ((conn.ziCameras != null) && (conn.ziCameras.cameras != null)) {
				// Loop through cameras done on the zibase
				for (ZiCamera cMatch : conn.ziCameras.cameras) {
					if ((cMatch.cameraId.equals(device.getCamId1())) && (cMatch.cameraId2.equals(device.getCamId2()))) {
						camera = cMatch;
						break;
					}
				}
			}	
		}
    }
    
    @Override 
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Hides the title-bar spinner that reloadCameras may have shown.
        setProgressBarIndeterminateVisibility(false);
    }
     
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuRes.activity_zibase_cam, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retval = true;
    	int id = item.getItemId();
    	if (id == IdRes.menu_delete) {
    		showDeleteDialog();
    	} else if (id == IdRes.menu_reload) {
    		reloadCameras();
    	} else if (id == IdRes.menu_takephoto) {
    		showTakePhotoDialog();
    	} else {
    		retval = super.onOptionsItemSelected(item);
    	}
    	return retval;
    }
    
    private void showDeleteDialog() {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setIcon(DrawableRes.ic_help_outline_black_48dp)
    		.setTitle(StringRes.confirmation)
    		.setMessage(StringRes.msg_confirmdeletephotozibase)
    		.setCancelable(false)
    		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) { dialog.dismiss();}
    		})
    		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    				deletePhoto();
    			}
    		});
    	AlertDialog alert = dialog.create();
    	alert.show();
    }
    
    private void showTakePhotoDialog() {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setIcon(DrawableRes.ic_help_outline_black_48dp)
    		.setTitle(StringRes.confirmation)
    		.setMessage(StringRes.msg_confirmphotozibase)
    		.setCancelable(false)
    		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) { dialog.dismiss();}
    		})
    		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    				takePhoto();
    			}
    		});
    	AlertDialog alert = dialog.create();
    	alert.show();
    }

    /**
     * Captures the connector as final for use inside the anonymous task. The pre-step shows a
     * modal progress dialog. The background step asks the connector to take a photo, and only when
     * it returns a non-null response does it refresh the connector's camera list; refresh errors
     * are ignored. The post-step dismisses the dialog and rebuilds the view from the refreshed
     * list.
     */
    private void takePhoto() {
    	final IHConn_ZiBase conn = (IHConn_ZiBase) device.getConnector();
    	(new IHAsyncTask() {

			@Override
			protected Object doInBackground(Object... vals) {
				return takePhotoInBackground((DevCameraZiBase[]) vals);
			}
			
			@Override
			protected void onPostExecute(Object val) {
				onPhotoTaken((String) val);
			}
			
			@Override
			protected void onPreExecute() {
				try {
					progressDialog = ProgressDialog.show(CameraZibaseActivity.this, "", getResources().getString(StringRes.msg_takingphoto), false);
				} catch (Exception e) {
					IHUtils.logErrorWithThrowable("IH_CameraZibaseActivity", "Exception during ProgressDialog creation ", e);
					// A null dialog here makes the later dismiss throw, which onPhotoTaken
					// catches.
					progressDialog = null;
				}
			}
			
			protected String takePhotoInBackground(DevCameraZiBase... devs) {
				DevCameraZiBase device = devs[0];
				String resp = conn.takeCameraPhoto(device);
				if (resp != null) {
					// If photo passed, reload 
					try {
						conn.getCameras(true);
					} catch (Exception e) { }
				}
				return resp;
			}
			
			protected void onPhotoTaken(String result) {
				try {
					progressDialog.dismiss(); 
				} catch (Exception e) {	}
				progressDialog = null;
				if (result != null) {
					loadCamera();
					// The camera may have been missing when the activity was created, so the
					// adapter is built now if the refreshed list contains it.
					if (adapter == null) {
						if (camera != null) {
							adapter = new PhotoAdapter(CameraZibaseActivity.this);
							galleryView.setAdapter(adapter);
							galleryView.setOnItemSelectedListener(CameraZibaseActivity.this);
						}
					} else {
						adapter.notifyDataSetChanged();
					}
					// Shows the date of position 0, whatever item the Gallery has selected.
					showPhotoDate(0);
				}
			}
			
		}).launch(new DevCameraZiBase[]{device});		
    }
    
    /**
     * Deletes the photo on the ZiBase, identified by its time value, and then removes it from the
     * local list. For example, selecting position 2 of 5 photos deletes photos[2] remotely and
     * leaves 4 locally. If anything throws, including the connector call, the local list is left
     * unchanged.
     */
    private void deletePhoto() {
    	IHConn_ZiBase conn = (IHConn_ZiBase) device.getConnector();
		// With nothing selected this is AdapterView.INVALID_POSITION (-1), and get(-1) throws into
		// the catch below.
		int position = galleryView.getSelectedItemPosition();
		try {
			ZiPhoto photo = camera.photos.get(position);
			conn.deleteCameraPhoto(device, photo.time);
			camera.photos.remove(position);
		} catch (Exception e) {
			// Nothing to do
		}
		if (adapter != null) adapter.notifyDataSetChanged();
		showPhotoDate(0);
    }
    
    /**
     * photo.time holds seconds since the epoch, so it is multiplied by 1000 to get milliseconds:
     * "1500000000" becomes 1500000000000. The text is relative with one-second resolution and
     * switches to an absolute date once the photo is a week old. A time that cannot be parsed
     * leaves the previous text in place, while a missing photo or a null camera shows "N/A".
     */
    private void showPhotoDate(int position) {
    	try {
    		ZiPhoto photo = camera.photos.get(position);
        	try {
        		Long epoch = Long.parseLong(photo.time) * 1000;
        		dateView.setText(DateUtils.getRelativeDateTimeString(this, epoch, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
        	} catch (Exception e2) {	
        		// Do nothing.
        	}
    	} catch (Exception e) {
    		// Do not crash over photo date
    		try {
	    		IHUtils.logWarning("IH_CameraZibaseActivity", "Could not find photo id " + position);
	    		dateView.setText("N/A");
    		} catch (Exception e2) {
    			
    		}
    	}
    }
    
    /**
     * Shows the title-bar spinner while the connector reloads its camera list. An exception counts
     * as a failed reload, and on failure only the spinner is hidden.
     */
    private void reloadCameras() { 	
    	final IHConn_ZiBase conn = (IHConn_ZiBase) device.getConnector();
    	(new IHAsyncTask() {

			@Override
			protected Object doInBackground(Object... vals) {
				return getCamerasInBackground((IHConn_ZiBase[]) vals);
			}
			
			@Override
			protected void onPostExecute(Object val) {
				onCamerasReloaded((Boolean) val);
			}
			
			@Override
			protected void onPreExecute() {
				setProgressBarIndeterminateVisibility(true);
			}
			
			protected Boolean getCamerasInBackground(IHConn_ZiBase... vals) {
				boolean reloaded = false;
				IHConn_ZiBase connector = vals[0];
				try {
					reloaded = connector.getCameras(true);
				} catch (Exception e) { }
				return reloaded;
			}
			
			protected void onCamerasReloaded(Boolean reloaded) {
				setProgressBarIndeterminateVisibility(false);
				if (reloaded) {
					// If it worked, reload
					loadCamera();
					if (adapter == null) {
						if (camera != null) {
							adapter = new PhotoAdapter(CameraZibaseActivity.this);
							galleryView.setAdapter(adapter);
							galleryView.setOnItemSelectedListener(CameraZibaseActivity.this);
						}
					} else {
						adapter.notifyDataSetChanged();
					}
					showPhotoDate(0);
				}
			}
    		
    	}).launch(new IHConn_ZiBase[]{conn});
    }

    /////////////////////////////////////////////////////////////
    /// APP CLASS : Asynchronous load of bitmap
    ///////////////////////////////////////////////////////////////////////

    public class PhotoAdapter extends BaseAdapter {
		private Context context;
		
		/**
		 * Holds one ImageView per position, so repeated getView calls return the same view instead
		 * of starting a new download. The key is the position, so the cache is only valid until
		 * the list changes.
		 */
		SparseArray<ImageView> imageCache = null;
		
		/**
		 * Requires camera to be non-null; a null photo list yields an empty cache and a count of
		 * 0.
		 */
		public PhotoAdapter(Context c) {
		    context = c;
		    if (camera.photos == null) {
		    	imageCache = new SparseArray<ImageView>(0);
		    } else {
		    	imageCache = new SparseArray<ImageView>(camera.photos.size());
		    }
		}

		@Override
		public int getCount() {
		    return (camera.photos == null) ? 0 : camera.photos.size();
		}

		@Override
		public Object getItem(int position) {
		    // Returns the position itself, not the ZiPhoto.
		    return position;
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Clearing before the base notification makes the Gallery's relayout build fresh
			// views, so positions shifted by a delete or a new photo are not shown with old
			// bitmaps.
			imageCache.clear();
			super.notifyDataSetChanged();
		}
		
		@Override
		public long getItemId(int position) {
		    return position;
		}
		
		/**
		 * Returns null when an IOException occurs or the stream does not decode to an image;
		 * frames are decoded with the RGB_565 options.
		 */
		private Bitmap downloadBitmap(String url) {
			Bitmap bitmap = null;
	        try {
	        	URL uURL = new URL(url);
	        	URLConnection conn = uURL.openConnection();
	        	conn.connect();
	        	InputStream stream = conn.getInputStream();
	        	BufferedInputStream buffinstream = new BufferedInputStream(stream);
	        	bitmap = BitmapFactory.decodeStream(buffinstream, null, bitmapOptions);
	        	buffinstream.close();
	        	stream.close();
	        } catch (IOException e) {
	        	IHUtils.logError("IH_CameraZibaseActivity", "Error getting the image : " + e.getMessage().toString());
	        }
			return bitmap;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    ImageView iView = null;
		    try {
		    	iView = imageCache.get(position);
		    }catch(Exception e) {}
		    
		    if (iView == null) {
			    iView = new ImageView(context);
			    // Cached before the download starts, so later getView calls for this position
			    // reuse the still-empty view instead of starting a second download.
			    imageCache.put(position, iView);
			    final ImageView imageView = iView;
			    
			    IHConn_ZiBase conn = (IHConn_ZiBase) device.getConnector(); 
			    ZiPhoto photo = null;
			    try {
			    	photo = camera.photos.get(position);
			    } catch (Exception e) {
			    	IHUtils.logWarning("IH_CameraZibaseActivity", "Could not find photo id " + position);
			    	// The empty view stays cached for this position until the next
			    	// notifyDataSetChanged.
			    	return iView;
			    }
			    final String url = conn.getCameraPhotoURL(device, photo.time);
			    (new IHAsyncTask() {

					@Override
					protected Object doInBackground(Object... vals) {
						return downloadInBackground((String[]) vals);
					}
					
					@Override
					protected void onPostExecute(Object val) {
						showBitmap((Bitmap) val);
					}
					
					protected Bitmap downloadInBackground(String... vals) {
						return downloadBitmap(vals[0]);
					}
					
					protected void showBitmap(Bitmap val) {
						// A failed download leaves the cached view empty, and it is not retried
						// until the cache is cleared.
						if (val != null)
							imageView.setImageBitmap(val);
					}
			    	
			    }).launch(new String[]{url});
		    }		    
		    return iView;	
		}
    }

	/////////////////////////////////////////////////////////////
    /// APP CLASS : Listener
    ///////////////////////////////////////////////////////////////////////

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Keeps the date label in step with the photo centered in the Gallery.
		showPhotoDate(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Blanks the date label, unlike the "N/A" shown for a missing photo.
		dateView.setText("");		
	}

}
