/*
 * Lets the user choose gallery images for three icon slots (off, middle, on) that belong to either
 * a widget or a device, whose ids come in as intent extras. Tapping one of the three image views
 * starts a gallery pick with a request code tied to that slot. onActivityResult maps the code to a
 * storage slot, decodes and scales the picked image, saves it through IHUtils, deletes the
 * temporary copy and redraws every view through refreshIcons. When both ids are set, refreshIcons
 * reads device icons while decoding and saving use the widget branch.
 */
package com.galnono.common.conf;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.KioskActivity;
import com.galnono.common.common.BitmapUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;

import java.io.File;

public class CustomIconSelectorActivity extends KioskActivity {

    private ImageView offImage;
    private ImageView onImage;
    private ImageView middleImage;
    /**
     * Both ids stay null when the extra is absent, and which one is non-null decides where icons
     * are read from and saved.
     */
    private String widgetId = null;
    private String deviceId = null;
    private IHMain ihMain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras() returns null when the intent carries no extras, so the exception is caught
        // here and both ids stay null; refreshIcons then loads nothing and a picked image is not
        // saved.
        try {
            widgetId = getIntent().getExtras().getString("widgetId");
            deviceId = getIntent().getExtras().getString("deviceId");
        }
        catch (Exception ex) {
            IHUtils.logErrorWithThrowable("IH_CustomIconSelectorActivity", "Error : no extra for widgetId/deviceId", ex);
        }

        // Shared application state; onActivityResult reads its high-quality flag and its current
        // device activity.
        ihMain = ((IHApplication) getApplicationContext()).getIHMain();

        setContentView(AppResources.LayoutRes.activity_customiconselector);
        setTitle(AppResources.StringRes.button_pickgallery);

        Toolbar toolbar = (Toolbar) findViewById(AppResources.IdRes.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(AppResources.DrawableRes.ic_image_black_48dp);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Request codes : 160 = off image, 161 = on image, 162 = middle image
        offImage = (ImageView) findViewById(AppResources.IdRes.img_off);
        offImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickImage(160);
            }
        });

        onImage = (ImageView) findViewById(AppResources.IdRes.img_on);
        onImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickImage(161);
            }
        });

        middleImage = (ImageView) findViewById(AppResources.IdRes.img_middle);
        middleImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickImage(162);
            }
        });

        // Shows icons already stored, or the add placeholder for empty slots.
        refreshIcons();

    }

    /**
     * The request code (160, 161 or 162) comes back unchanged in onActivityResult, where it
     * selects the slot. For 161 and 162, slot 0 must already hold an icon for whichever id is set,
     * so a device with no slot-0 file gets a toast instead of the picker. When neither id is set,
     * the check passes.
     */
    private void pickImage(int _nResult) {

        boolean bOk = true;
        // On and middle images need a default (off) image first
        if (_nResult == 162 || _nResult == 161) {
            if (deviceId != null) {
                if (IHUtils.getCustomIconFile(this, deviceId, 0) == null) {
                    bOk = false;
                }
            }
            if (widgetId != null) {
                if (IHUtils.getDashIconUri(this, widgetId, 0) == null) {
                    bOk = false;
                }
            }
        }

        if (bOk) {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK);
            galleryIntent.setType("image/*");

            try {
                // If no app handles ACTION_PICK for images this call throws, and the user sees a
                // toast instead of a crash.
                startActivityForResult(galleryIntent, _nResult);
            }
            catch (ActivityNotFoundException e) {
                IHUtils.logErrorWithThrowable("IH_CustomIconSelectorActivity", "No image picker activity found", e);
                Toast.makeText(this, AppResources.StringRes.msg_noimagepicker, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, "You first have to set a custom image for default icon", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Other request codes, cancelled picks and null data are ignored, and super is called only on
     * the handled path.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IHUtils.logDebug("IH_CustomIconSelectorActivity", "onActivityResult " + requestCode + " - " + resultCode);

        if (requestCode == 162 || requestCode == 160 || requestCode == 161) {
            if (data != null) {
                if (resultCode == RESULT_OK) {

                    // Slots : 0 = off, 1 = middle, 2 = on
                    int nSlot = 0;
                    // Request code to slot: 160 gives 0, 161 gives 2 and 162 gives 1, so the on
                    // and middle slots are not in request-code order.
                    if (requestCode == 161) {
                        nSlot = 2;
                    }
                    else if (requestCode == 162) {
                        nSlot = 1;
                    }

                    Bitmap bmpResult = null;

                    Uri imageUri = data.getData();
                    // The picked content is copied to a temporary file so it can be decoded and
                    // read by path; the copy is deleted further down whatever the outcome.
                    File fTempImg = IHUtils.copyUriToTempFile(this, imageUri);

                    try {
                        IHUtils.logDebug("IH_CustomIconSelectorActivity", "Scaled bitmap result = " + bmpResult);

                        Bitmap scaledBitmap = null;
                        if (widgetId != null) {
                            // Widget icons are decoded from the temporary copy into 256x256
                            // bounds.
                            scaledBitmap = IHUtils.decodeSampledFile(this, fTempImg, 256, 256, ihMain.isCustomIconsHighQuality);
                        }
                        else if (deviceId != null) {
                            // Device icons default to 128 pixels but take the height of the list
                            // line in the device activity currently shown, so a 96-pixel row gives
                            // a 96-pixel bound. This branch decodes the original URI, not the
                            // temporary copy.
                            int boundsW = 128;
                            if (ihMain.getCurrentIHDevActivity() != null) {
                                View lineView = ihMain.getCurrentIHDevActivity().findViewById(AppResources.IdRes.widget_list_line);
                                if (lineView != null) {
                                    boundsW = lineView.getHeight();
                                }
                            }

                            scaledBitmap = IHUtils.decodeScaledBitmap(this, imageUri, boundsW, ihMain.isCustomIconsHighQuality);
                        }

                        if (widgetId != null || deviceId != null) {
                            String srcPath = fTempImg.getAbsolutePath();
                            // adjustToSource gets the temporary file path together with the scaled
                            // bitmap, and its result is what gets saved.
                            bmpResult = BitmapUtils.adjustToSource(srcPath, scaledBitmap);
                        }

                        if (bmpResult != null) {
                            if (widgetId != null) {
                                IHUtils.saveDashIcon(this, bmpResult, widgetId, nSlot);
                            }
                            else if (deviceId != null) {
                                IHUtils.saveCustomIconSlot(this, bmpResult, deviceId, nSlot);
                            }
                        }

                        // The bitmap is recycled right after saving to free its pixel memory, and
                        // nothing here uses it again.
                        if (bmpResult != null) {
                            bmpResult.recycle();
                        }

                        IHUtils.logDebug("IH_CustomIconSelectorActivity", "Generate dash widget icon result");

                    } catch (Exception e) {
                        IHUtils.logErrorWithThrowable("IH_CustomIconSelectorActivity", "Exception while configuring dash widget custom icon", e);
                    }

                    if (fTempImg != null) {
                        fTempImg.delete();
                    }

                    refreshIcons();

                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    private void setImageFromUri(ImageView imageView, Uri uri) {
        if (uri != null) {
            // Only file URIs can be shown, because the URI's path is opened as a local file.
            File iconFile = new File(uri.getPath());
            if (iconFile.exists()) {
                imageView.setImageBitmap(BitmapFactory.decodeFile(iconFile.getAbsolutePath()));
                setResult(RESULT_OK);  // icon has been set, use result to notify caller
                return;
            }
        }

        // A null URI or a missing file falls back to the add placeholder.
        imageView.setImageResource(AppResources.DrawableRes.image_add);
    }

    /**
     * Returns null for a null or missing file so that setImageFromUri shows the placeholder.
     */
    private Uri uriFromFile(File file) {
        return (file != null && file.exists()) ? Uri.fromFile(file) : null;
    }

    /**
     * Slots 0, 1 and 2 feed the off, middle and on views in that order.
     */
    private void refreshIcons() {
        if (deviceId != null) {
            setImageFromUri(offImage, uriFromFile(IHUtils.findCustomIconFile(this, deviceId, 0)));
            setImageFromUri(middleImage, uriFromFile(IHUtils.findCustomIconFile(this, deviceId, 1)));
            setImageFromUri(onImage, uriFromFile(IHUtils.findCustomIconFile(this, deviceId, 2)));
        }
        else if (widgetId != null) {
            setImageFromUri(offImage, IHUtils.getDashIconUri(this, widgetId, 0));
            setImageFromUri(middleImage, IHUtils.getDashIconUri(this, widgetId, 1));
            setImageFromUri(onImage, IHUtils.getDashIconUri(this, widgetId, 2));
        }
    }

}
