package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

/**
 * Group / Device ConnectorJS implementation for LIFX.
 */
public class IHConn_LifxJS extends A_IHConn_Javascript {
  /** Connector name. */
  public static final String CONN_NAME = "LIFX";

  /** Connector short name. */
  public static final String CONN_SHORTNAME = "LI";

  /** Message to help to connect */
  public static final int CONN_DESCRIPTION = AppResources.StringRes.pref_lifx_description;

  /** Wizard for this connector. */
  public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

  /** Default connector icon */
  public static final int CONN_ICON = AppResources.DrawableRes.lifxconnector;

  /** Tag for debugging. */
  private final static String TAG = "IH_Conn_LifxJS";

  /**
   * Constructor.
   *
   * @param ihm
   *          Main activity.
   */
  public IHConn_LifxJS(IHMain ihm, String uniqueID) {
    // All behaviour comes from A_IHConn_Javascript. This class only supplies names, the
    // description, the icon and the script name.
    super(ihm, uniqueID);
  }

  public IHConn_LifxJS(IHMain ihm) {
    // A null unique ID is passed on to the main constructor unchanged.
    this(ihm, null);
  }

  @Override
  public String getJsFileName() {
    // This name is what the base class receives as the script file. Changing it changes which
    // script this connector uses.
    return "LifxConnector";
  }

  /**
   * Get the main name of this Connector.<br>
   * This one is not translated.<br>
   *
   * @return Main name of this Connector.
   */
  @Override
  public String getName() {
    return CONN_NAME;
  }

  /**
   * Get the short name of this Connector.
   *
   * @return Short name of this Connector.
   */
  @Override
  public String getShortName() {
    return CONN_SHORTNAME;
  }

  /**
   * Get the message to help to connect to this Connector.
   *
   * @return Description of this Connector.
   */
  @Override
  public String getDescription() {
    // Connection description
    return mIHm.getContext().getString(CONN_DESCRIPTION);
  }

  /**
   * Get a Bitmap object containing a drawable picture characterizing this Connector.<br>
   * The Bitmap object is ready to be used in a view.
   *
   * @return Drawable picture characterizing this Connector, ready to be used.
   */
  @Override
  public Bitmap getIconBitmap() {
    Bitmap retBmp = null;
    try {
      // Decoding errors are logged instead of thrown, so callers must accept a null icon.
      retBmp = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
    } catch (Exception e) {
      IHUtils.logErrorWithThrowable(TAG, "Could not read connector icon", e);
    }
    return retBmp;
  }
}
