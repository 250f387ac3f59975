/*
 * Holds a company branding configuration and moves it between the default SharedPreferences,
 * private icon files and the license manager. savePrefs writes the text fields to preferences,
 * decodes each Base64 icon into an HAPI_<name>.png file and passes installer to LicenseManager.
 * initFromPrefs reads back only the text fields, leaving the icon fields and installer as they
 * were. The icon and title-color getters choose a dark or light variant from the APP_THEME
 * preference, which counts as DARK when unset.
 */
package com.galnono.common.common.serializable;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.galnono.common.IHUtils;
import com.galnono.common.license.LicenseManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class HAPIInitialConf {
  public String name;
  public String address;
  public String phone;
  public String email;
  public String url;
  public String unlockcode;
  public String appname;
  public String titlecolordark;
  public String titlecolorlight;
  public String iconlauncher;
  public String iconappw;
  public String iconappd;
  public String iconaboutw;
  public String iconaboutd;
  /**
   * Passed straight to LicenseManager by savePrefs; it is not stored in preferences here.
   */
  public Boolean installer;

  private static final String TAG = "HAPIInstallerDetails";

  /**
   * A key that is absent leaves its field null; initFromPrefs and savePrefs must use the same key
   * strings, character for character.
   */
  public void initFromPrefs(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    this.name = prefs.getString("HAPI_COMP_NAME", null);
    this.address = prefs.getString("HAPI_COMP_ADDESS", null);
    this.phone = prefs.getString("HAPI_COMP_PHONE", null);
    this.email = prefs.getString("HAPI_COMP_EMAIL", null);
    this.url = prefs.getString("HAPI_COMP_URL", null);
    this.unlockcode = prefs.getString("HAPI_CUST_CODE", null);
    this.appname = prefs.getString("HAPI_COMP_APPNAME", null);
    this.titlecolordark = prefs.getString("HAPI_COMP_APPNAME_COLORDARK ", null);
    this.titlecolorlight = prefs.getString("HAPI_COMP_APPNAME_COLORLIGHT", null);
  }

  public void savePrefs(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putString("HAPI_COMP_NAME", this.name);
    edit.putString("HAPI_COMP_ADDESS", this.address);
    edit.putString("HAPI_COMP_PHONE", this.phone);
    edit.putString("HAPI_COMP_EMAIL", this.email);
    edit.putString("HAPI_COMP_URL", this.url);
    edit.putString("HAPI_CUST_CODE", this.unlockcode);
    edit.putString("HAPI_COMP_APPNAME", this.appname);
    edit.putString("HAPI_COMP_APPNAME_COLORDARK ", this.titlecolordark);
    edit.putString("HAPI_COMP_APPNAME_COLORLIGHT", this.titlecolorlight);

    // commit writes synchronously and its boolean result is not checked, so the icons and
    // installer flag are handled even if the write failed.
    edit.commit();

    // The files are named HAPI_launcher.png, HAPI_appw.png, HAPI_appd.png, HAPI_aboutw.png and
    // HAPI_aboutd.png, and the getters below open them by those same names.
    saveIcon(context, this.iconlauncher, "launcher");
    saveIcon(context, this.iconappw, "appw");
    saveIcon(context, this.iconappd, "appd");
    saveIcon(context, this.iconaboutw, "aboutw");
    saveIcon(context, this.iconaboutd, "aboutd");

    LicenseManager.getInstance().setInstaller(this.installer);
  }

  private void saveIcon(Context context, String sIconB64, String iconname) {
    // A null or empty string skips the icon, so any file from an earlier save stays in place.
    if (sIconB64 != null && !sIconB64.equals("")) {
      try {
        byte[] icondata = Base64.decode(sIconB64, Base64.DEFAULT);
        // MODE_PRIVATE replaces any existing file of this name; a Base64 or I/O failure is logged
        // and the remaining icons are still tried.
        FileOutputStream fos = context.openFileOutput("HAPI_" + iconname + ".png", Context.MODE_PRIVATE);
        fos.write(icondata);
        fos.flush();
        fos.close();
      } catch (Exception e) {
        e.printStackTrace();
        IHUtils.logWarningWithThrowable(TAG, "Could not save " + iconname + " Icon", e);
      }
    }
  }

  public FileInputStream getTitleIcon(Context context) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      String prefix = "";
      // An unset APP_THEME counts as DARK and opens HAPI_appd.png; any other value opens
      // HAPI_appw.png.
      if (prefs.getString("APP_THEME", "DARK").equals("DARK")) {
          prefix = "appd";
      } else {
          prefix = "appw";
      }
      FileInputStream fis;
      // Returns null when the file cannot be opened, for example when no title icon was ever
      // saved; the caller must close a returned stream.
      try {
          fis = context.openFileInput("HAPI_" + prefix + ".png");
      } catch (Exception e) {
          e.printStackTrace();
          fis = null;
      }
      return fis;
  }

  public FileInputStream getAboutIcon(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String prefix = "";
    // Uses the same theme rule as getTitleIcon: DARK or unset picks HAPI_aboutd.png, and anything
    // else picks HAPI_aboutw.png.
    if (prefs.getString("APP_THEME", "DARK").equals("DARK")) {
        prefix = "aboutd";
    } else {
        prefix = "aboutw";
    }
    FileInputStream fis;
    try {
        fis = context.openFileInput("HAPI_" + prefix + ".png");
    } catch (Exception e) {
        e.printStackTrace();
        fis = null;
    }
    return fis;
  }

  /**
   * Unlike the other icons this one does not depend on the theme; it returns null when the file
   * cannot be opened.
   */
  public FileInputStream getLauncherIcon(Context context) {
    FileInputStream fis;
    try {
        fis = context.openFileInput("HAPI_launcher.png");
    } catch (Exception e) {
        e.printStackTrace();
        fis = null;
    }
    return fis;
  }

  public String getTitleColor(Context context) {
    String returncolor;
    // Starts with the light color and switches to the dark one when APP_THEME is DARK or unset.
    returncolor = this.titlecolorlight;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    if (prefs.getString("APP_THEME", "DARK").equals("DARK")) {
      returncolor = this.titlecolordark;
    }
    // Pure white and pure black, in either letter case, mean no color and give null; any other
    // value gets a # prefix, so 3A7BD5 becomes #3A7BD5 and ffffff becomes null.
    if (returncolor != null && !returncolor.equalsIgnoreCase("FFFFFF") && !returncolor.equalsIgnoreCase("000000")) {
      returncolor = '#'+returncolor;
    } else {
      returncolor = null;
    }
    return returncolor;
  }
}
