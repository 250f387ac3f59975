/*
 * Static helpers for an Android app. The largest part backs up and restores configuration.
 * buildPrefsJson turns preference groups and icon folders into one JSON document, with each file
 * gzipped and Base64-encoded by the Jackson mapper from createJsonMapperOptions. importConfig
 * writes such a document back, default preferences first. Other groups of methods manage images in
 * the custom_icons folder under fixed name suffixes, decode and scale bitmaps, build device choice
 * dialogs that keep the activity's popup count paired, and route logging through Crashlytics with
 * a logcat fallback. Many methods share state through the default SharedPreferences, above all the
 * comma-separated pref_connectors list, which names each connector's own preference file.
 */
package com.galnono.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.activities.KioskWindow;
import com.galnono.common.common.ActionLauncher;
import com.galnono.common.common.CallbackHolder;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.Task;
import com.galnono.common.common.serializable.FileObjects;
import com.galnono.common.common.serializable.HAPIInitialConf;
import com.galnono.common.common.serializable.MultiplePreferencesObjects;
import com.galnono.common.common.serializable.PreferencesObjects;
import com.galnono.common.common.serializable.VersionJson;
import com.galnono.common.connectors.IHConn_Demo;
import com.galnono.common.dashboards.DashDefinition;
import com.galnono.common.dashboards.DashPage;
import com.galnono.common.license.LicenseManager;
import com.galnono.common.devices.DevAlarmState;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevThermostat;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every member is static, and the entity table is the only static data, so calls share nothing
 * beyond preferences and files.
 */
public class IHUtils {

	/**
	 * HTML entities (just basic chars) and their decoded text
	 */
	private static HashMap<String, String> htmlEntities;
	static {
		// The table has no numeric references such as &#233;, so decodeHtmlEntities leaves those
		// unchanged. It also maps &nbsp; to an ordinary space rather than a non-breaking one.
		htmlEntities = new HashMap<String, String>();
		htmlEntities.put("&lt;", "<");
		htmlEntities.put("&gt;", ">");
		htmlEntities.put("&amp;", "&");
		htmlEntities.put("&quot;", "\"");
        htmlEntities.put("&agrave;", "\u00e0");
        htmlEntities.put("&Agrave;", "\u00c0");
        htmlEntities.put("&acirc;", "\u00e2");
        htmlEntities.put("&auml;", "\u00e4");
        htmlEntities.put("&Auml;", "\u00c4");
        htmlEntities.put("&Acirc;", "\u00c2");
        htmlEntities.put("&aring;", "\u00e5");
        htmlEntities.put("&Aring;", "\u00c5");
        htmlEntities.put("&aelig;", "\u00e6");
        htmlEntities.put("&AElig;", "\u00c6");
        htmlEntities.put("&ccedil;", "\u00e7");
        htmlEntities.put("&Ccedil;", "\u00c7");
        htmlEntities.put("&eacute;", "\u00e9");
        htmlEntities.put("&Eacute;", "\u00c9");
        htmlEntities.put("&egrave;", "\u00e8");
        htmlEntities.put("&Egrave;", "\u00c8");
        htmlEntities.put("&ecirc;", "\u00ea");
        htmlEntities.put("&Ecirc;", "\u00ca");
        htmlEntities.put("&euml;", "\u00eb");
        htmlEntities.put("&Euml;", "\u00cb");
        htmlEntities.put("&iuml;", "\u00ef");
        htmlEntities.put("&Iuml;", "\u00cf");
        htmlEntities.put("&ocirc;", "\u00f4");
        htmlEntities.put("&Ocirc;", "\u00d4");
        htmlEntities.put("&ouml;", "\u00f6");
        htmlEntities.put("&Ouml;", "\u00d6");
        htmlEntities.put("&oslash;", "\u00f8");
        htmlEntities.put("&Oslash;", "\u00d8");
        htmlEntities.put("&szlig;", "\u00df");
        htmlEntities.put("&ugrave;", "\u00f9");
        htmlEntities.put("&Ugrave;", "\u00d9");
        htmlEntities.put("&ucirc;", "\u00fb");
        htmlEntities.put("&Ucirc;", "\u00db");
        htmlEntities.put("&uuml;", "\u00fc");
        htmlEntities.put("&Uuml;", "\u00dc");
        htmlEntities.put("&nbsp;", " ");
        htmlEntities.put("&copy;", "\u00a9");
        htmlEntities.put("&apos;", "'");
        htmlEntities.put("&reg;", "\u00ae");
        htmlEntities.put("&euro;", "\u20ac");
	}
	/**
	 * Only entities in the table are decoded; unknown ones such as "&x;" are kept. Example:
	 * "caf&eacute; &x;" becomes "café &x;". A null param throws.
	 */
	public static final String decodeHtmlEntities(String param) {
		String toReturn = param;
		int searchFrom = 0;
		boolean found = false; 
		// Each pass looks for the next & from searchFrom and takes text up to the first ; after
		// it. The loop ends when no & remains or when an & has no ; after it, since no later & can
		// have one either.
		do { 
			found = false;
			int start = toReturn.indexOf("&", searchFrom);
			if (start > -1) {
				int end = toReturn.indexOf(";", start);
				if (end > start) {
					String entity = toReturn.substring(start, end+1);
					String replace = IHUtils.htmlEntities.get(entity);
					if (replace != null) {
						// searchFrom is moved past the replacement, so decoded text is not
						// scanned again.
						toReturn = toReturn.substring(0, start) + replace + toReturn.substring(end + 1);
						// Example: "&amp;lt;" becomes "&lt;" and stays that way, because the next
						// search starts after the inserted &.
						searchFrom = start + replace.length();
						found = true;
					} else if (replace == null) {
						// Unknown entity: keep it and search after it
						searchFrom = start + 1;
						found = true;
					}
				}
			}
		} while (found);
		return toReturn;
	}
	
	/**
	 * Writes the JSON to external storage as the app's exportFileName() plus .json, overwriting
	 * any earlier export, then hands that file to sendFileByMail. If writing fails, a toast is
	 * shown and no mail is started.
	 */
	public static void exportJsonAndMail(Context c, String subject, String body, String json) {
		IHMain ihMain = ((IHApplication)c.getApplicationContext()).getIHMain();
		
		File jsonfile = new File(Environment.getExternalStorageDirectory(), ihMain.exportFileName() + ".json");

		BufferedWriter bw = null;
		try {
		    bw = new BufferedWriter(new FileWriter(jsonfile.getAbsolutePath(), false));
		    bw.write(json);
		    // The writer is closed here so the data is flushed before the file is attached. The
		    // close in finally covers the failure path, and closing an already closed writer has
		    // no effect.
		    bw.close();		    
		} catch (Exception e) {
			IHUtils.logErrorWithThrowable("IH_Utils", "Error opening jsonfile.", e);
			Toast.makeText(c, "Error writing config json to SDCard", Toast.LENGTH_LONG).show();
			return;
		} finally {
			closeQuietly(bw);
		}
		
		sendFileByMail(c, subject, body, jsonfile.getAbsolutePath());				
	}

	public static void sendFileByMail(Context c, String subject, String body, String filepath) {
		// Uses ACTION_SEND with the file as a file URI stream, and lets the user pick the sending
		// app from a chooser. The MIME type is JSON whatever the file holds.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("application/json");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filepath)));		
		c.startActivity(Intent.createChooser(sendIntent, "Send mail..."));
	}	
	
	/**
	 * Parses a document produced by buildPrefsJson and applies it through importConfig. A parse
	 * failure leaves mpo null, so importConfig shows the invalid-file toast and returns false.
	 * json must not be null.
	 */
	public static boolean importConfigFromJson(Context c, String json, boolean cleanPrefs) {
		ObjectMapper mapper = createJsonMapper();

		// Rewrites an empty JSON array in any of these six fields into an empty object so Jackson
		// can bind it to a map. For example, "intArray":[] becomes "intArray":{}. Non-empty arrays
		// are left alone.
		json = json.replaceAll("\"(boolArray|intArray|strArray|filesArray|dirsArray|prefsArray)\":\\[\\]", "\"$1\":{}");

		MultiplePreferencesObjects mpo = null;
		try {
			mpo = mapper.readValue(json, MultiplePreferencesObjects.class);
		} catch (Exception e) {
			IHUtils.logErrorWithThrowable("IH_Utils", "Error importing json", e);
		}
		
		return importConfig(c, mpo, cleanPrefs);
	}
	
	/**
	 * Optionally wipes existing preference files, writes each preference group, then optionally
	 * wipes and restores the icon folders. Returns false only when mpo is null. Errors while
	 * restoring single files are logged and still give true.
	 */
	public static boolean importConfig(Context c, MultiplePreferencesObjects mpo, boolean cleanPrefs) {
		boolean isSuccess = false;
		if (mpo == null) {
			Toast.makeText(c, "Could not import config. Invalid file.", Toast.LENGTH_LONG).show();
		} else {
		
			// With cleanPrefs, every preference XML file on disk is deleted before any group is
			// written, except names ending in .app_preferences.xml and the Crashlytics prefs file.
			if (cleanPrefs) {
				String dataDir = c.getApplicationInfo().dataDir;
				File shared_prefs = new File(dataDir, "shared_prefs");
				if (shared_prefs.exists() && shared_prefs.isDirectory()) {
					File[] clist = shared_prefs.listFiles();
					for (File cp : clist) {
						if (!cp.getName().endsWith(".app_preferences.xml") && !cp.getName().equals("com.crashlytics.prefs.xml")) {
							boolean res = cp.delete();						
							IHUtils.logDebug("IH_Utils", "Deleting custom pref file " + cp.getName() + " - " + res);
						}
					}
				}
			}
			
			//
			// Import prefs, starting with the DEFAULT group
			ArrayList<String> keys = new ArrayList<String>(mpo.prefsArray.keySet());
			// DEFAULT sorts first and the other names follow alphabetically. The order matters:
			// with cleanPrefs, the DEFAULT pass removes pref_connectors, and each later connector
			// group appends its own name to that list. Reversing the order would wipe the rebuilt
			// list.
			Collections.sort(keys, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
				    String x1 = (String) o1;
				    String x2 = (String) o2;
				    return compareNames(x1, x2);
				}
				public int compareNames(String x1, String x2) {
					int sComp = 0;
					if (x1.equals("DEFAULT")) return -1;
					if (x2.equals("DEFAULT")) return 1;
					else {
						sComp = x1.compareTo(x2);
					}
					return sComp;
				}
			});
			
			for (String prefName : keys) {
				
				PreferencesObjects po = mpo.prefsArray.get(prefName);
				SharedPreferences p = null;
				
				IHUtils.logDebug("IH_Utils", "PrefsImport : importing pref file " + prefName);
				
				// DEFAULT maps to the default preferences and DASH to the DASH file. Any other
				// name maps to a file of that name, and that name is also registered as a
				// connector.
				if (prefName != null && po != null) {
					if (prefName.equals("DEFAULT")) {
						p = PreferenceManager.getDefaultSharedPreferences(c);
					} else if (prefName.equals("DASH")) {
						p = c.getSharedPreferences("DASH", 0);
					} else {
						SharedPreferences ref = PreferenceManager.getDefaultSharedPreferences(c);
						String cnames = ref.getString("pref_connectors", "");
						// The group name is appended to the comma-separated connector list unless
						// the list already holds that exact name. The commit happens before this
						// group's own pref file is opened.
						if (!Arrays.asList(cnames.split(",")).contains(prefName)) {
							if (!cnames.equals("")) cnames = cnames + ",";
							cnames = cnames + prefName;
							SharedPreferences.Editor defEd = ref.edit();
							defEd.putString("pref_connectors", cnames);
							defEd.commit();
						}
						p = c.getSharedPreferences(prefName, 0);
					}
					
					if (p != null) {
						SharedPreferences.Editor editor = p.edit();
						
						// The editor also clears keys because deleting the XML files does not
						// clear values held by an already loaded SharedPreferences. Keys that
						// isPrefExcluded accepts survive this wipe, for example registration_id
						// and every HAPI_ key.
						if (cleanPrefs) {
							for (String key : p.getAll().keySet()) {
								if (!isPrefExcluded(c, key)) {
									editor.remove(key);
								}	
							}
							editor.remove("pref_connectors");
						}
						
						// Values are written by type. Excluded keys in the imported data are
						// ignored, so an import cannot overwrite the connector list or the other
						// excluded keys. The editor is committed synchronously once per group.
						if (po.boolArray != null) {
							for (String key : po.boolArray.keySet()) {
								if (!isPrefExcluded(c, key)) {
									editor.putBoolean(key, po.boolArray.get(key));
									IHUtils.logDebug("IH_Utils", "PrefsImport : setting " + key + " to " + po.boolArray.get(key).toString());
								}							
							}
						}
						if (po.intArray != null) {
							for (String key : po.intArray.keySet()) {
								if (!isPrefExcluded(c, key)) {
									editor.putInt(key, po.intArray.get(key));
									IHUtils.logDebug("IH_Utils", "PrefsImport : setting " + key + " to " + po.intArray.get(key).toString());
								}
							}
						}
						if (po.strArray != null) {
							for (String key : po.strArray.keySet()) {
								if (!isPrefExcluded(c, key)) {
									editor.putString(key, po.strArray.get(key));
									IHUtils.logDebug("IH_Utils", "PrefsImport : setting " + key + " to " + po.strArray.get(key).toString());
								}
							}
						}					
						editor.commit();
					}
				}
			}
			
			// Icon files are wiped after all preferences and before the folders below are
			// restored, so custom_icons and the SQ_ folders end up holding only imported files.
			if (cleanPrefs) {
				cleanCustomIcons(c);
			}

			// Each key names a folder directly under the app files dir, as written by
			// addCustomIconsToObjects. Keys and file names that resolve outside their parent
			// through .. or links are skipped. mkdir creates one level only and does nothing when
			// the folder exists.
			for (String key : mpo.dirsArray.keySet()) {
				File place = new File(IHUtils.getAppFilesDir(c), key);
				if (!isInsideDir(IHUtils.getAppFilesDir(c), place)) {
					IHUtils.logWarning("IH_Utils", "Skipping directory outside of app files dir : " + key);
					continue;
				}
				place.mkdir();
				FileObjects fo = mpo.dirsArray.get(key);
				for (String f : fo.filesArray.keySet()) {
					File d = new File(place, f);
					if (!isInsideDir(place, d)) {
						IHUtils.logWarning("IH_Utils", "Skipping file outside of its directory : " + f);
						continue;
					}
					try {
						// An entry that is not valid gzip throws here. The error is logged and the
						// next file is tried, which can leave a partly written file behind.
						decompressToFile(fo.filesArray.get(f), d);
					} catch (Exception e) {
						IHUtils.logErrorWithThrowable("IH_Utils", "Error restoring file", e);
					}
					IHUtils.logDebug("IH_Utils", "Restored file " + d.getName() + " " + fo.filesArray.get(f).length + "-" + d.length());
				}
			}
			
			isSuccess = true;
		}
		return isSuccess;
	}
	
	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The base
	 * gets a trailing separator before the prefix test: a base of /a/files rejects /a/files2/x,
	 * and a path equal to the base is rejected too. Returns false when either path cannot be
	 * resolved.
	 */
	private static boolean isInsideDir(File base, File f) {
		try {
			String basePath = base.getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			IHUtils.logErrorWithThrowable("IH_Utils", "Could not resolve path", e);
			return false;
		}
	}

	/**
	 * A null-tolerant close for finally blocks. A failure to close is logged as a warning and not
	 * rethrown.
	 */
	private static void closeQuietly(Closeable cl) {
		if (cl == null) return;
		try {
			cl.close();
		} catch (IOException e) {
			IHUtils.logWarningWithThrowable("IH_Utils", "Could not close stream", e);
		}
	}

	/**
	 * Exports the given groups, using names as buildPrefsJson accepts them, and mails them with a
	 * localized subject and body. Nothing is sent when serialization fails.
	 */
	public static void exportPrefsByMail(Context c, List<String> prefId) {
		String json = buildPrefsJson(c, prefId);

		if (json != null) {
			exportJsonAndMail(c, c.getString(R.string.confimport_mailsubject), c.getString(R.string.confimport_mailbody), json);
		} else {
			IHUtils.logWarning("IH_Utils", "Error getting prefs json");
		}
	}

	/**
	 * Writes a full backup: DEFAULT, DASH, the FILES pseudo-group for icon folders, then each name
	 * in pref_connectors. Returns false and shows a toast when writing fails; a null JSON from
	 * buildPrefsJson also ends up there, because writing null throws.
	 */
	public static boolean exportPrefsToFile(Context c, File f) {
		boolean isSuccess = true;

		ArrayList<String> conns = new ArrayList<String>();
		conns.add("DEFAULT");
		conns.add("DASH");
		conns.add("FILES");
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		String cnames = appPrefs.getString("pref_connectors", "");
		// For example, "A_x,B_y" adds A_x and B_y. An empty pref_connectors splits into one empty
		// string, which the check below drops.
		String[] connsarray = cnames.split(",");
		for (String cid : connsarray) {
			if (cid != null && !cid.equals("")) {
				conns.add(cid);
			}
		}		
		
		String json = buildPrefsJson(c, conns);
		
		//
		// Write to file		
		try
		{
		    BufferedWriter bw = new BufferedWriter(new FileWriter(f.getAbsolutePath(), false));
		    bw.write(json);
		    bw.close();
		    
		} catch (Exception e) {
			IHUtils.logErrorWithThrowable("IH_Utils", "Error saving to jsonfile.", e);
			Toast.makeText(c, "Error writing config json to file", Toast.LENGTH_LONG).show();
			return false;
		}

		System.gc();
		
		IHUtils.logDebug("IH_Utils", "Exported prefs to " + f.getPath());
		
		return isSuccess;	
	}	
	
	/**
	 * Gzips each regular file directly inside dir into a map keyed by file name. Subfolders are
	 * not visited, and a file that fails to read is left out.
	 */
	private static FileObjects serializeDirectory(File dir) {
		FileObjects fo = new FileObjects();
		for (File icf : dir.listFiles()) {
			if (icf.isFile()) {
				IHUtils.logDebug("IH_Utils", "Serializing " + dir.getName() + "/" + icf.getName());
				try {
					fo.filesArray.put(icf.getName(), compressFile(icf));
				} catch (Exception e) {
					IHUtils.logErrorWithThrowable("IH_Utils", "Could not serialize file " + icf.getName(), e);
				}
			}
		}
		return fo;		
	}

	/**
	 * Reads the whole file into memory and gzips it. gos.close() must come before toByteArray(),
	 * since it writes the remaining compressed data and the gzip trailer.
	 */
	public static byte[] compressFile(File data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gos = new GZIPOutputStream(bos);
		gos.write(org.apache.commons.io.FileUtils.readFileToByteArray(data));
		gos.close();
		bos.close();
		return bos.toByteArray();
	}	

	/**
	 * Reverses compressFile: inflates data into out, replacing any existing file. Data without a
	 * gzip header throws an IOException. The nested finally closes the gzip stream even if closing
	 * the file stream throws.
	 */
	public static void decompressToFile(byte[] data, File out) throws IOException {
		byte[] buffer = new byte[256];
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		GZIPInputStream gis = new GZIPInputStream(bis, buffer.length);
		
		FileOutputStream fos = new FileOutputStream(out);
		
		try {
			int bytes = 0;
			while ((bytes = gis.read(buffer, 0, buffer.length)) != -1) {
				fos.write(buffer, 0, bytes);
			}
		} finally {
			try {
				fos.close();
			} finally {
				gis.close();
			}
		}
	}	
	
	/**
	 * Deletes every file in custom_icons and then the folder itself; that delete only succeeds
	 * once the folder is empty. In each SQ_ folder under the app files dir only the files are
	 * deleted, and the folders remain.
	 */
	public static void cleanCustomIcons(Context c) {
		// Core custom icons
		File cusdir = getCustomIconsDir(c);
		if (cusdir.isDirectory() && cusdir.exists()) {
			for (File icf : cusdir.listFiles()) {
				IHUtils.logDebug("IH_Utils", "Files cleaning : deleting " + icf.getName());
				icf.delete();
			}
		}
		cusdir.delete();
		
		// Files of the SQ_ directories
		for (File connfold : getAppFilesDir(c).listFiles()) {
			if (connfold.isDirectory() && connfold.getName().startsWith("SQ_")){
				for (File icf : connfold.listFiles()) {
					IHUtils.logDebug("IH_Utils", "Files cleaning : deleting " + icf.getName());
					icf.delete();
				}
			}	
		}		
	}
	
	/**
	 * Adds custom_icons and every SQ_ folder to dirsArray, keyed by folder name. importConfig
	 * later recreates these names under the app files dir.
	 */
	public static void addCustomIconsToObjects(Context c, MultiplePreferencesObjects mpo) {
		File cusdir = getCustomIconsDir(c);
		mpo.dirsArray.put(cusdir.getName(), serializeDirectory(cusdir));
		
		for (File connfold : getAppFilesDir(c).listFiles()) {
			if (connfold.isDirectory() && connfold.getName().startsWith("SQ_")) {
				mpo.dirsArray.put(connfold.getName(), serializeDirectory(connfold));
			}
		}
	}
	
	/**
	 * Serializes the named groups into one MultiplePreferencesObjects and writes it as JSON with
	 * the Base64 byte[] mapper. FILES adds folders instead of preferences, null names are skipped,
	 * and a repeated name replaces the earlier entry. Returns null if Jackson fails.
	 */
	public static String buildPrefsJson(Context c, List<String> prefId) {

		MultiplePreferencesObjects mpo = new MultiplePreferencesObjects();
		
		for (String p : prefId) {
			if (p == null) continue;
			
			SharedPreferences sp = null;
			
			if (p.equals("DEFAULT")) {
				sp = PreferenceManager.getDefaultSharedPreferences(c);
			} else if (p.equals("FILES")) {
				addCustomIconsToObjects(c, mpo);
				sp = null;
			} else if (p.equals("DASH")) {
				sp = c.getSharedPreferences("DASH", Context.MODE_PRIVATE);
			} else {
				sp = c.getSharedPreferences(p, 0);
			}

			if (sp != null) {
				PreferencesObjects po = serializePrefs(c, sp);
				mpo.prefsArray.put(p, po);
			}

		}

		ObjectMapper mapper = createJsonMapper();
		       
		String btToSt = null;
		try {
			btToSt = mapper.writeValueAsString(mpo);
		} catch (Exception e) {
			IHUtils.logErrorWithThrowable("IH_Utils", "Could not write prefs json", e);
		}
		
	    return btToSt;

	}

	/**
	 * Lists the keys that never leave or enter the device through export and import, and that a
	 * clean import keeps. These are the connector list, the L_ entries, the registration and
	 * version values, every HAPI_ key, and LOCK_CONFIG on the partner build only.
	 */
	static boolean isPrefExcluded(Context c, String key) {
		if (key.equals("pref_connectors")
				|| key.equals("L_CH") 
				|| key.equals("L_DT") 
				|| key.equals("L_RETRY") 
				|| key.equals("L_EMAIL") 
				|| key.equals("L_CODE")
				|| key.equals("DeviceHAPIID") 
				|| key.equals("registration_id") 
				|| key.equals("appVersion")
				|| key.equals("HAPICHECKNB")
				|| key.equals("HAPIAPPDISABLED")
				|| key.startsWith("HAPI_")
				|| key.equals("debugid")
				|| (key.equals("LOCK_CONFIG") && IHUtils.isPartnerBuild(c))
			) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Splits the file's values into int, string and boolean maps. Longs, floats and string sets
	 * are logged as unknown and dropped, so they are lost on export.
	 */
	private static PreferencesObjects serializePrefs(Context c, SharedPreferences prefs) {
		Map<String, ?> entries = prefs.getAll();
		
		PreferencesObjects po = new PreferencesObjects();
		
    	for (String key : entries.keySet()) {
    		Object v = entries.get(key);
    		
    		if (isPrefExcluded(c, key)) {
    			continue;
    		} else if (v instanceof Integer) {
    			IHUtils.logDebug("IH_Utils", "ExportPref : Found Integer " + key);
    			po.intArray.put(key, (Integer)v);
    		} else if (v instanceof String) {
    			IHUtils.logDebug("IH_Utils", "ExportPref : Found String " + key);
    			po.strArray.put(key, (String)v);
    		} else if (v instanceof Boolean) {
    			IHUtils.logDebug("IH_Utils", "ExportPref : Found Bool " + key);
    			po.boolArray.put(key, (Boolean)v);
    		} else {
    			IHUtils.logWarning("IH_Utils", "ExportPref : Found UNKNOWN " + key);
    		}
    	}					
		return po;
	}
	
	
	/**
	 * Hides the status bar and dims the system bar icons on the given decor view; nothing here
	 * restores them.
	 */
	private static void enableKioskMode(View v) {
    	v.setSystemUiVisibility(
    			View.SYSTEM_UI_FLAG_FULLSCREEN
    			| View.SYSTEM_UI_FLAG_LOW_PROFILE);
    	
		IHUtils.logDebug("IH_Utils", "Setuping kiosk mode...");
    }
    
    private static void applyKioskDisplay(KioskWindow activity) {
    	enableKioskMode(activity.getDecorView());
    }
    
	/**
	 * Applies window settings from the default preferences to the activity. In kiosk mode the
	 * STATUSBAR_DISPLAYED setting is ignored.
	 */
	public static void applyDisplaySettings(Activity activity) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
				
		// Fullscreen
		if (activity instanceof KioskWindow 
				&& ((KioskWindow)activity).isKioskMode()) {
			applyKioskDisplay((KioskWindow)activity);	        
		} else {
			// STATUSBAR_DISPLAYED defaults to true, so fullscreen is set only when the user turned
			// it off.
			if (settings.getBoolean("STATUSBAR_DISPLAYED", true) == false) {
				activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
						WindowManager.LayoutParams.FLAG_FULLSCREEN);			
			} else {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			}
		}
		
		// Orientation
		String orientation = settings.getString("APP_ORIENTATION", "AUTO");
		if (orientation.equalsIgnoreCase("PORT")) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientation.equalsIgnoreCase("LAND")) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);				
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}		
	}
	
	@SuppressLint("DefaultLocale")
	public static String removeAccents(String aStr) {
		// Lowercases with the default locale first, so only lowercase forms need replacing; for
		// example, "Été" becomes "ete". Letters not listed, such as ç or ï, stay as they are.
		return aStr.toLowerCase().replace("\u00e9", "e").replace("\u00e8","e").replace("\u00eb", "e")
					.replace("\u00e0", "a").replace("\u00ea", "e")
					.replace("\u00f9", "u").replace("\u00f4", "o").replace("\u00fb", "u").replace("\u00e2","a");		
	}	

	/**
	 * BigInteger drops leading zero digits. A digest whose first byte is below 0x10 gives 31 or fewer hex
	 * characters; zeros are put back up to 32. Returns "" if hashing fails.
	 */
	public static String md5Hex(String message) {
        String digest = new String();
		try {
			// The message is hashed as its UTF-8 bytes and must not be null.
			byte[] text = message.getBytes("UTF-8");
			
	        MessageDigest md;

	        md = MessageDigest.getInstance("MD5");
	        //Update input string in message digest
	        byte[] digestb= md.digest(text);
	        
	      //Converts message digest value in base 16 (hex) 
	        BigInteger bigInt = new BigInteger(1, digestb);
	        String hashtext = bigInt.toString(16);
	        // Now we need to zero pad it if you actually want the full 32 chars.
	        while (hashtext.length() < 32) {
	          hashtext="0"+hashtext;
	        }

	        return hashtext;
	
		} catch (NoSuchAlgorithmException e) {
			IHUtils.logErrorWithThrowable("IH_Utils", "Error while hashing string", e);
		} catch (UnsupportedEncodingException e) {
			IHUtils.logErrorWithThrowable("IH_Utils", "Error while hashing string", e);
		}
        return "";
	}
	
    /**
     * Returns null, not "[]", for a null or empty list. saveStringList then stores null, which
     * SharedPreferences treats as removing the key.
     */
    public static String toJsonArrayString(List<String> listdata) {

        if (listdata != null && !listdata.isEmpty()) { 
	        JSONArray jArray = new JSONArray();
	        for (int i = 0; i < listdata.size(); i++) { 
	            jArray.put(listdata.get(i));
	        }
	        return jArray.toString();
        }
        
        return null;
    }
    
    public static void saveStringList(Context c, SharedPreferences sp, String listName, ArrayList<String> value) {
    	SharedPreferences.Editor ed = sp.edit();
    	ed.putString(listName, toJsonArrayString(value));
    	ed.commit();
    }
    
    /**
     * Reads back a list written by saveStringList. A missing key gives an empty list, which also
     * covers a list that was saved empty.
     */
    public static ArrayList<String> loadStringList(Context c, SharedPreferences sp, String prefName) {
    	String valueList = sp.getString(prefName, null);
    	return parseJsonStringList(valueList);
    }
    
    /**
     * Never returns null: a null or malformed value gives an empty list, and a parse error's stack
     * trace is printed.
     */
    public static ArrayList<String> parseJsonStringList(String valList) {
    	 
    	ArrayList<String> list = new ArrayList<String>();
    	 
    	if (valList != null) {
    		try {
				JSONArray jArray = new JSONArray(valList);
				for (int i = 0; i < jArray.length(); i++) { 
				    list.add(jArray.optString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
    	}
    	
    	return list;
    }    
    
    /**
     * Looks up IHMain.defaultListIcons in reverse: returns the first key, in the map's iteration
     * order, whose array starts with value, or -1 when none does.
     */
    public static int findDefaultIconId(int value) {
    	for (Integer ic : IHMain.defaultListIcons.keySet()) {
    		if (IHMain.defaultListIcons.get(ic)[0] == value) {
    			return ic;
    		}
    	}
    	return -1;
    }

    /**
     * Ensures at least one connector is registered. When pref_connectors is empty or forceDemo is
     * set, it creates an activated demo connector file named "Demo-" plus a number from 0 to 998
     * and appends that file name to the list. The list is written back in every case.
     */
    public static void ensureDefaultConnector(Context c, boolean forceDemo) {
		SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(c);
		
		String conn = mSettings.getString("pref_connectors", "");

		if(conn.equals("") || forceDemo) {
			String systemName = "Demo-" + (new Random().nextInt(999));
			IHMain mainApp = ((IHApplication)c.getApplicationContext()).getIHMain();
			// The file name is the demo connector's short name, an underscore, then the system
			// name; getConnectorCode takes the part before the first underscore of such names.
			String demoName = new IHConn_Demo(mainApp).getShortName() + "_" + systemName;
			SharedPreferences specConn = c.getSharedPreferences(demoName, 0);
			SharedPreferences.Editor specEd = specConn.edit();
			specEd.putString("pref_systemname", systemName);
			specEd.putBoolean("pref_activated", true);
			specEd.commit();
			
			// Put default demo connector in connectors list
	    	if (conn.equals("")) {
	    		conn = demoName;
	    	} else {
	    		conn = conn + "," + demoName;
	    	}
    	}
    	SharedPreferences.Editor ed = mSettings.edit();
    	ed.putString("pref_connectors", conn);
    	ed.commit();
    }    

	/**
	 * Turns the first occurrence of targetString in the view's current text into a span that runs
	 * behavior; nothing changes if the text does not contain it. Spannable text is changed in
	 * place. Other text is copied into a SpannableString and set back on the view.
	 */
	public static void makeTextLinkClickable(TextView tv, String targetString, CallbackHolder.SimpleCallback behavior) {
	    CharSequence spannableText = tv.getText();
	    String strTv = spannableText.toString();
	    
	    CallbackHolder lClickableSpan = new CallbackHolder(behavior);
	 
	    
	    int start = strTv.indexOf(targetString);
	    int end = targetString.length() + start;
	    if (start == -1) return;
	 
		if (spannableText instanceof Spannable) {
			((Spannable)spannableText).setSpan(lClickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			SpannableString s = SpannableString.valueOf(spannableText);
			s.setSpan(lClickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(s);
		}
		
	    // Clickable spans in a TextView react to touches only through a LinkMovementMethod, so one
	    // is installed unless the view already has it.
	    MovementMethod mm = tv.getMovementMethod();
	    if ((mm == null) || !(mm instanceof LinkMovementMethod)) {
	        tv.setMovementMethod(LinkMovementMethod.getInstance());
	    }		
	}
	
	/**
	 * Makes the localized help-link text inside targetTV open a help article in whatever app
	 * handles web links. kbLink is appended to a fixed article base address.
	 */
	public static void setHelpCenterLink(final Activity activity, TextView targetTV, final String kbLink) {
	    CallbackHolder.SimpleCallback clickLambda = new CallbackHolder.SimpleCallback() {
			@Override
			public void onClick() {
		    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.app.example/hc/en-us/articles/" + kbLink));
		    	activity.startActivity(intent);
			}
	    };
	    makeTextLinkClickable(targetTV, activity.getString(R.string.msg_helpcenter_link), clickLambda);
	}
	
	/**
	 * Reads each registered connector class's public static CONN_SHORTNAME by reflection and
	 * returns the first class whose value equals shortname. The try wraps the whole loop, so a
	 * class without that field ends the search with null.
	 */
	public static Class<?> findConnectorClassByShortName(Context c, String shortname) {
		IHMain ihMain = ((IHApplication)c.getApplicationContext()).getIHMain();		
    	try {
	    	for (Map.Entry<String, Class<?>> cc : ihMain.mCONN_CLASSES.entrySet()) {
	    		String cSn = (String)cc.getValue().getField("CONN_SHORTNAME").get(null);
	    		if (shortname.equals(cSn)) {
	    			return cc.getValue();
	    		}
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		return null;   	
    }

    /**
     * Returns the text before the first underscore; for example, "ABC_Demo-42" gives "ABC". With
     * no underscore, substring throws; the error is logged and null is returned, as it is for null
     * input.
     */
    public static String getConnectorCode(String systemNameOrLookupCode) {
    	try {
    		if (systemNameOrLookupCode == null) return null;
    		
    		return systemNameOrLookupCode.substring(0, systemNameOrLookupCode.indexOf("_"));
    	} catch (Exception e) {
    		IHUtils.logErrorWithThrowable("IH_Utils", "Unable to retrive connector code", e);
    		return null;
    	}
    }
    
    /**
     * Uses the application context, so the result does not depend on which activity or service
     * context is passed.
     */
    public static File getAppFilesDir(Context c) {
    	return c.getApplicationContext().getFilesDir();
    }
    
	/**
	 * Creates the folder on first use, so callers, including the cleaning code, can expect it to
	 * exist. A failed mkdir is not reported.
	 */
	public static File getCustomIconsDir(Context c) {
		File dir = new File(IHUtils.getAppFilesDir(c), "custom_icons");
		if (!dir.exists()) {
			dir.mkdir();
		}
		return dir;		
	}
	
	/**
	 * Returns the list-icon file only if it already exists, and null for a missing file or a
	 * formatId outside 0 to 2.
	 */
	public static File findCustomIconFile(Context c, String iconId, int formatId) {
		File f = getCustomIconFile(c, iconId, formatId);
		if (f != null && f.exists()) {
			return f;
		}
		return null;
	}
	
	/**
	 * Slots 0, 1 and 2 map to the _List, _List1 and _List2 PNG names for iconCode; any other
	 * formatId gives null. The file need not exist.
	 */
	public static File getCustomIconFile(Context c, String iconCode, int formatId) {
		File f = null;
		
		if (formatId == 0) {
			f = new File(getCustomIconsDir(c), iconCode + "_List.png");
		} else if (formatId == 1) {
			f = new File(getCustomIconsDir(c), iconCode + "_List1.png");
		} else if (formatId == 2) {
			f = new File(getCustomIconsDir(c), iconCode + "_List2.png");
		}
	
		return f;
	}	
	
	/**
	 * Returns null when the file is missing or cannot be decoded. For an unknown slot the file is
	 * null, getPath() throws inside the try, and null is returned as well.
	 */
	public static Bitmap loadCustomIcon(Context c, String iconCode, int formatId) {
		File fi = getCustomIconFile(c, iconCode, formatId);
		Bitmap d = null;
		
		try {
			d = BitmapFactory.decodeFile(fi.getPath());
		} catch (Exception e) {
			IHUtils.logErrorWithThrowable("IH_Utils", "Could not load customicon file", e);
		}
		return d;
	}
	
	/**
	 * Uses the same slot scheme as getCustomIconFile but with _Dash names. Returns a file URI only
	 * when the file exists, otherwise null.
	 */
	public static Uri getDashIconUri(Context c, String iconCode, int formatId) {
		File f = null;
		Uri toret = null;
		
		if (formatId == 0) {
			f = new File(getCustomIconsDir(c), iconCode + "_Dash.png");
		} else if (formatId == 1) {
			f = new File(getCustomIconsDir(c), iconCode + "_Dash1.png");
		} else if (formatId == 2) {
			f = new File(getCustomIconsDir(c), iconCode + "_Dash2.png");
		}
		
		if (f != null && f.exists()) {
			toret = Uri.fromFile(f);
		}
		return toret;
	}
	
	/**
	 * Unlike getDashIconUri, returns the URI even when no background file exists.
	 */
	public static Uri getDashBackgroundUri(Context c, String iconCode) {
		File f = new File(getCustomIconsDir(c), iconCode + "_BG_Dash.png");
		return Uri.fromFile(f);
	}
	
	public static Uri getDashPageBackgroundUri(Context c, String iconCode) {
		File f = new File(getCustomIconsDir(c), iconCode + "_BG_DashPage.png");
		return Uri.fromFile(f);
	}
	
	/**
	 * Deletes the list icon of one slot. Missing files and unknown slots are ignored.
	 */
	public static void deleteCustomIcon(Context c, String iconCode, int formatId) {
		File f = getCustomIconFile(c, iconCode, formatId);
		if (f != null) {
			f.delete();
		}
	}
	
	/**
	 * Deletes list slots 0 to 2 only; _Dash icons and backgrounds are kept.
	 */
	public static void deleteAllCustomIcons(Context c, String iconCode) {
		for (int i = 0; i < 3; i++) {
			deleteCustomIcon(c, iconCode, i);
		}
	}	
	
	/**
	 * Writes the dash icon of slot nb (0 to 2) and returns its file name. Returns null for any
	 * other slot or when the write fails.
	 */
	public static String saveDashIcon(Context c, Bitmap b, String devicecode, int nb) {
		if (nb == 0) {
			return saveCustomImage2(c, b, devicecode + "_Dash.png");
		} else if (nb == 1) {
			return saveCustomImage2(c, b, devicecode + "_Dash1.png");
		} else if (nb == 2) {
			return saveCustomImage2(c, b, devicecode + "_Dash2.png");
		}
		return null;
	}	
	
	public static String saveDashBackground(Context c, Bitmap b, String devicecode) {
		return saveCustomImage2(c, b, devicecode + "_BG_Dash.png");
	}
	
	public static String saveDashPageBackground(Context c, Bitmap b, String pagecode) {
		return saveCustomImage2(c, b, pagecode + "_BG_DashPage.png");
	}

	/**
	 * Duplicates a device's dashboard background under a new device code. Returns the new file
	 * name, or null if the old file is missing or copying fails.
	 */
	public static String copyDashBackground(Context c, String devicecode_old, String devicecode_new) {
		File f = new File(getCustomIconsDir(c), devicecode_old + "_BG_Dash.png");
		File f_new = new File(getCustomIconsDir(c), devicecode_new + "_BG_Dash.png");
		return copyFile(f, f_new);
	}

	public static String copyDashPageBackground(Context c, String devicecode_old, String devicecode_new) {
		File f = new File(getCustomIconsDir(c), devicecode_old + "_BG_DashPage.png");
		File f_new = new File(getCustomIconsDir(c), devicecode_new + "_BG_DashPage.png");
		return copyFile(f, f_new);
	}
		
	/**
	 * Copies with one transferFrom call from offset 0, overwriting dstfile, with the source size
	 * read up front. Both channels are closed in finally.
	 */
	private static String copyFile(File srcfile, File dstfile) {
		FileChannel src = null;
	    FileChannel dst = null;
	    try {
	        src = new FileInputStream(srcfile).getChannel();
	        dst = new FileOutputStream(dstfile).getChannel();
	        dst.transferFrom(src, 0, src.size());
	        return dstfile.getName();
	    }
	    catch(IOException e) {
	        Log.e("IH_Utils", "Unable to clone Dash Widget background image", e);
	        return null;
	    }
	    finally {
	        try {
				if (src != null) src.close();
				if (dst != null) dst.close();
			} catch (IOException e) {
				 Log.e("IH_Utils", "Unable to close file channels", e);
			}
	    }	
	}

	/**
	 * Writes b as a PNG into custom_icons under filename, overwriting any existing file. Returns
	 * the bare file name rather than a path, or null when b is null or compression fails. PNG
	 * output ignores the quality argument.
	 */
	public static String saveCustomImage2(Context c, Bitmap b, String filename) {
	    File out = new File(getCustomIconsDir(c), filename);

	    boolean res = false;
		try {
			if (b != null) {
				FileOutputStream fos = new FileOutputStream(out);
				try {
					res = b.compress(Bitmap.CompressFormat.PNG, 90, fos);
				} finally {
					fos.close();
				}
			}
		} catch (Exception e) {
			IHUtils.logErrorWithThrowable("IH_Utils", "Could not save custom image", e);
		}
	
		String toret = null;
		if (res) {
			IHUtils.logDebug("IH_Utils", "Dash out file is " + out.getName() + " - " + out.length());									
			toret = out.getName();
		} else {
			IHUtils.logError("IH_Utils", "saveCustomImage() : Could not save to " + out.getPath());
		}
		return toret;
	}	
	
	public static boolean saveCustomIcon(Context c, Bitmap b, String devicecode) {
		// Uses list-icon slot 0.
		return saveCustomIconSlot(c, b, devicecode, 0);
	}	
	
	/**
	 * Replaces the list icon of slot nb, which must be 0 to 2. On success it stores -2 under
	 * devicecode + "_CUSTICON" in the default preferences. The old file is deleted first, so a
	 * null bitmap or a failed write leaves the slot empty and the preference unchanged.
	 */
	public static boolean saveCustomIconSlot(Context c, Bitmap b, String devicecode, int nb) {
		deleteCustomIcon(c, devicecode, nb);
		File out = getCustomIconFile(c, devicecode, nb);

	    boolean res = false;
	    if (b != null) {
		    try {
		    	FileOutputStream fos = new FileOutputStream(out);
		    	try {
		    		res = b.compress(Bitmap.CompressFormat.PNG, 90, fos);
		    	} finally {
		    		fos.close();
		    	}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }

		IHUtils.logDebug("IH_Utils", "Out file is : " + out.length());
		
		if (res) {
			//
			// Mark the device as using a custom icon
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			SharedPreferences.Editor edit = prefs.edit();

			edit.putInt(devicecode + "_CUSTICON", -2);
			
			edit.commit();
		} else {
			IHUtils.logError("IH_Utils", "GeneratePersoIcons : Could not save to " + out.getPath());
		}

		return res;
	}
	
	/**
	 * Formats a value with its unit, switching to the kilo prefix from 1000 on
	 * unless the unit already starts with "k".
	 */
	public static String formatValueWithUnit(Double value, String unit) {
		// A unit that already has the k prefix keeps one decimal; for example, 3.0 with "kWh"
		// gives "3.0kWh". The decimal mark follows the default locale.
		if (unit.startsWith("k")) {
			return String.format("%.1f", value) + unit;
		}
		// Below 1000 the value is truncated to an int, so 999.7 with "W" gives "999W". From 1000
		// on it is divided by 1000, so 1500 gives "1.5kW".
		if (value < 1000) {
			return String.valueOf(value.intValue()) + unit;
		}
		return String.format("%.1f", value / 1000) + "k" + unit;
	}
	
	/**
	 * An interrupt ends the sleep early and is swallowed. Catching it leaves the thread's
	 * interrupt flag cleared.
	 */
	public static void sleepMillis(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Maps screen density to a square icon size in pixels: 72 for high, 48 for medium and low, and
	 * 96 for extra-high and every other density, including higher ones.
	 */
	public static int getIconSizeForDensity(Context c) {
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();

        int iconSize = 48;
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
            	iconSize = 72;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_LOW:
                iconSize = 48;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                iconSize = 96;
                break;
            default:
            	iconSize = 96;
        }
        return iconSize;
	}
	
	public static float dpToPxByDensity(float dp, Context c) {
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		
		// Pixels are densityDpi / 160 times dp; for example, 10 dp at 320 dpi gives 20 px. Float
		// division keeps fractional scales such as 240 / 160 = 1.5.
		return metrics.densityDpi / 160.0F * dp;
	}	
	
	public static Double fahrenheitToCelsius(Double f) {
		if (f == null) return null;
		
		// f is a Double, so the arithmetic is floating point: 212 gives 100.0 and 50 gives 10.0.
		// Null passes through.
		return (f - 32) * 5 / 9;
	}

	public static Double celsiusToFahrenheit(Double c) {
		if (c == null) return null;

		// For example, 100 gives 212.0 and -40 gives -40.0. Null passes through.
		return c * 9 / 5 + 32;
	}	
    
	public static Double kmToMiles(Double km) {
		if (km == null) return null;

		// For example, 10 km gives 6.2137 miles. Null passes through.
		return km * 0.62137;
	}
    
    public static boolean isLiveWareExtensionInstalled(Context c) {
    	// True unless ExtensionUtils returns an extension id of -1 for this context.
    	return ExtensionUtils.getExtensionId(c) != -1;
    }
    
	/**
	 * Accepts only values that fit in an int: "-12" is true, while "12.5" and "2147483648" are
	 * false. Null is also false, because parseInt throws NumberFormatException for it.
	 */
	public static boolean isNumeric(String str)
	{
	  try
	  {
	    Integer.parseInt(str);
	  }
	  catch(NumberFormatException nfe)
	  {
	    return false;
	  }
	  return true;
	}
	
	public static ObjectMapper createJsonMapper() {
		// The mapper used by export, import and the update check, with hex integer decoding off.
		return createJsonMapperOptions(false);
	}

	/**
	 * Builds a lenient Jackson mapper: unknown JSON properties are ignored, single-quoted strings
	 * are accepted, and byte[] fields travel as Base64 strings through the two classes below.
	 * Exports embed gzipped files this way. With decodeHexIntegers, Integer fields also accept hex
	 * strings.
	 */
	public static ObjectMapper createJsonMapperOptions(boolean decodeHexIntegers) {
		ObjectMapper mapper = new ObjectMapper()
		    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
		
		SimpleModule module = new SimpleModule("ByteBase64Module", new Version(1, 0, 0, null));
		module.addDeserializer(byte[].class, new ByteArrayBase64Deserializer());
		module.addSerializer(byte[].class, new ByteArrayBase64Serializer());
		
		if (decodeHexIntegers) {
			module.addDeserializer(Integer.class, new HexOrIntegerDeserializer());
		}
		
		mapper.registerModule(module);
		
		return mapper;
	}



	public static void openRecentApps(Context c) {
		// Opens the system recents screen by naming a system UI activity directly. startActivity
		// throws if the device has no such component.
		final Intent intent = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.setComponent(new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity"));
		c.startActivity(intent);
	}
	
	public static void openDashboard(Context c) {
		Intent startIntent = new Intent(c, DashboardActivity.class);
		// NEW_TASK allows a non-activity context. CLEAR_TOP with SINGLE_TOP reuses an existing
		// dashboard and closes the activities above it, instead of stacking a new one.
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(startIntent);
	}
	
	
    /**
     * A string token made only of hex digits is parsed in base 16, so "1A" gives 26 and "10" gives
     * 16, not 10. Numbers and other strings go to Jackson's default integer parsing.
     */
    private static class HexOrIntegerDeserializer<T> extends StdDeserializer {
    	protected HexOrIntegerDeserializer() {
            super(Integer.class);
        }

    	/**
    	 * Set during construction like any field initializer, so it is ready before deserialize
    	 * runs.
    	 */
    	protected final Class<?> targetType = Integer.class;
    	
    	@Override
    	public Object deserialize(JsonParser jp, DeserializationContext c) throws IOException {
    		return deserializeInteger(jp, c);
    	}

    	public Integer deserializeInteger(JsonParser jp, DeserializationContext ctxt) throws IOException {
    		return parseHexOrInteger(jp, ctxt);
    	}
    	
    	/**
    	* Parses a string value as a hex integer, else falls back to the default integer parsing.
    	*/
    	protected final Integer parseHexOrInteger(JsonParser jp, DeserializationContext ctxt) throws IOException {
    		if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
    			String text = jp.getText().trim();
    			if (text.matches("[0-9a-fA-F]+")) { 
    	    		try {
    					// Leading and trailing spaces are trimmed first. intValue keeps the low 32
    					// bits, so "FFFFFFFF" gives -1. A value beyond the long range throws, logs
    					// a warning and falls back to default parsing.
    					Long toret = Long.parseLong(text, 16);
    					return toret.intValue();
    				} catch (Exception e) {
    					IHUtils.logWarning("IH_Utils", "Error decoding");
    				}
    	    	}  			
            }
        	return _parseInteger(jp, ctxt, targetType);
        }

	}	

	
	/**
	 * Android's DEFAULT flag adds line breaks inside long Base64 output, which the JSON generator
	 * writes as escapes within the string.
	 */
	public static class ByteArrayBase64Serializer extends JsonSerializer<byte[]> {
	    public ByteArrayBase64Serializer() { }
	    
	    @Override
	    public void serialize(byte[] value, JsonGenerator jsonGenerator, SerializerProvider provider) throws IOException {
	    	byte[] byteArray = value;
	        writeBase64(byteArray, jsonGenerator, provider);
	    }
	    
	    public void writeBase64(byte[] byteArray, JsonGenerator jsonGenerator, SerializerProvider provider) throws IOException {
	    	jsonGenerator.writeString(Base64.encodeToString(byteArray, Base64.DEFAULT));
	    }
	}
	
	/**
	 * Reads the JSON string value and decodes it with Android Base64; malformed input makes
	 * Base64.decode throw IllegalArgumentException.
	 */
	public static class ByteArrayBase64Deserializer extends JsonDeserializer<byte[]> {
	    public ByteArrayBase64Deserializer() { }

	    @Override
	    public byte[] deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
	    	return decodeBase64(jsonParser, deserializationContext);
	    }
	    
	    public byte[] decodeBase64(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
	    	String encoded = jsonParser.getValueAsString();
	    	return Base64.decode(encoded, Base64.DEFAULT);	    
	    }	    
	}	
	
	/**
	 * Captures the page's view, scales it with scaleBitmapCover to 256, and stores it as the dash
	 * id plus _DashPage.png in custom_icons, where findDashPageScreenshot looks for it. The
	 * full-size capture is recycled once the scaled copy exists, and the scaled copy after
	 * writing.
	 */
	public static void saveDashPageScreenshot(Context c, DashPage p) {
		if (c == null) return;
		
		File out = new File(getCustomIconsDir(c), p.getDashDefinition().getStaticDef().id + "_DashPage.png");
	    boolean res = false;
		Bitmap capture = IHUtils.captureView(p.getView());
		Bitmap bitmap = IHUtils.scaleBitmapCover(capture, 256, 256);
		capture.recycle();
	    try {
	        FileOutputStream fos = new FileOutputStream(out);
	        try {
	        	res = bitmap.compress(Bitmap.CompressFormat.PNG, 95, fos);
	        } finally {
	        	fos.close();
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    bitmap.recycle();
	    if (res) {
			IHUtils.logDebug("IH_Utils", "DashScreenshot file is " + out.getName() + " - " + out.length());									
		} else {
			IHUtils.logWarning("IH_Utils", "ERROR savinf DashScreenshot file " + out.getName());									
		}
	    
	}
	
	public static void takeScreenshot(Context c, DashPage p) {
		// Same as saveDashPageScreenshot.
		saveDashPageScreenshot(c, p);
	}

	public static File getDashPageScreenshot(Context c, DashDefinition defdash) {
		return findDashPageScreenshot(c, defdash.getStaticDef().id);
	}
	
	/**
	 * Returns null when c is null or no screenshot exists for dashid.
	 */
	public static File findDashPageScreenshot(Context c, String dashid) {
		File toret = null;
		if (c != null) {
			File out = new File(getCustomIconsDir(c), dashid + "_DashPage.png");
			if (out.exists()) {
				toret = out;
			}
		}
		return toret;
	}	
	
	public static Bitmap captureView(View view) {
        // Renders the view into a new ARGB bitmap of its current size. The view must be laid out,
        // since a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas b_canvas = new Canvas(bitmap);

        if (view.getBackground() != null) {
            view.getBackground().draw(b_canvas);
        } else {
            b_canvas.drawColor(Color.TRANSPARENT);
        }

        view.draw(b_canvas);
        return bitmap;
    }
	
    /**
     * Applies a single ratio to both sides, so the aspect ratio is kept, and filters while
     * scaling.
     */
    public static Bitmap scaleBitmapCover(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        float widthRatio = (float)wantedHeight / (float)bitmap.getWidth();
        float heightRatio = (float)wantedWidth / (float)bitmap.getWidth();
        float bestFitRatio;
        if (widthRatio > heightRatio) {
        	bestFitRatio = heightRatio;
        } else {
        	bestFitRatio = widthRatio;
        }
        return Bitmap.createScaledBitmap(bitmap, 
        		(int)((float)bitmap.getWidth() * bestFitRatio), 
        		(int)((float)bitmap.getHeight() * bestFitRatio), 
        		true);
    }

    /**
     * Only scales up. A bitmap at least wantedHeight tall is returned as the same object, so the
     * caller holds one bitmap, not two. For example, 100x50 with 200 gives a ratio of 4 and
     * 400x200.
     */
    public static Bitmap scaleBitmapToHeight(Bitmap bitmap, int wantedHeight) {
        float heightRatio;
        
        if (bitmap.getHeight() < wantedHeight) {
    	    heightRatio = (float)wantedHeight / (float)bitmap.getHeight();

	        return Bitmap.createScaledBitmap(bitmap, 
	        		(int)((float)bitmap.getWidth() * heightRatio), 
	        		(int)((float)bitmap.getHeight() * heightRatio), 
	        		true);
        }
        
        return bitmap;
    }	
    
    public static int getTextColorPrimary(Context c) {
    	// Resolves textColorPrimary from c's theme, or white when the theme lacks it. The
    	// TypedArray is recycled before returning, as obtained arrays must be.
    	TypedArray arr =
			c.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });

		int primaryColor = arr.getColor(0, Color.WHITE);
		arr.recycle();
		return primaryColor;
    }
    
    
    /**
     * Schedules the launch view five seconds ahead with AlarmManager: the dashboard when
     * APP_LAUNCHVIEW is DASH, otherwise DetailedHAActivity. It then waits 200 ms and ends the
     * process with System.exit, so the call never returns normally.
     */
    public static void restartApplication(Context c) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		IHUtils.logDebug("IH_Utils", "Restart application asked... " + prefs.getString("APP_LAUNCHVIEW", "LIST"));
		
		Intent mStartActivity;
		if (prefs.getString("APP_LAUNCHVIEW", "LIST").equals("DASH")) {
			mStartActivity = new Intent(c, DashboardActivity.class);
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);      	
        } else {
			mStartActivity = new Intent(c, DetailedHAActivity.class);
		}
		
		// A fixed request code with FLAG_CANCEL_CURRENT makes a second restart replace a pending
		// one instead of launching twice. RTC alarms do not wake a sleeping device, so the
		// relaunch can come later than five seconds.
		int mPendingIntentId = 163452;			         
		PendingIntent mPendingIntent = PendingIntent.getActivity(c, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, mPendingIntent);
		
    	try {
			Thread.sleep(200);
		} catch (Exception e) {
			IHUtils.logErrorWithThrowable("IH_Utils", "Error sleeping before restart", e);
		}

        System.exit(0);		
    }
    
    /**
     * Builds a home-screen shortcut to DetailedHAActivity, named and iconed from HAPIInitialConf.
     * Icon sizes come from their own table, with 36 for low density, unlike getIconSizeForDensity.
     * If the icon cannot be read or decoded, the shortcut goes out without one.
     */
    private static Intent buildShortcutIntent(Context c) {
    	int iconSize = 96;
    	DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
            	iconSize = 72;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
            	iconSize = 48;
                break;
            case DisplayMetrics.DENSITY_LOW:
            	iconSize = 36;
                break;
            default:
            	iconSize = 96;
        }
        
    	HAPIInitialConf hapiConf = new HAPIInitialConf();
    	hapiConf.initFromPrefs(c);
		Intent shortcutIntent = new Intent(c, DetailedHAActivity.class);
    	shortcutIntent.setAction(Intent.ACTION_MAIN);
		
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, hapiConf.appname);
		
		try {
			InputStream is = hapiConf.getLauncherIcon(c);
	        Bitmap bm1;
	        try {
	        	bm1 = BitmapFactory.decodeStream(is);
	        } finally {
	        	closeQuietly(is);
	        }
            Bitmap bitmap = Bitmap.createScaledBitmap(bm1, iconSize, iconSize, false);

            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			IHUtils.logWarningWithThrowable("IH_Utils", "Could not add icon to HAPI shortcut intent", e);
		}
		return intent;
    }
    
    public static void addHomeShortcut(Context c) {
        	
    	Intent intent = buildShortcutIntent(c);
    	
		if (intent != null) {
			// Sent as a broadcast with the install-shortcut action; only launchers listening for
			// that action add the shortcut, and no result comes back.
			intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			
			Context appcontext = c.getApplicationContext();
			appcontext.sendBroadcast(intent);
		}
    }
    
    public static Integer getInstalledCustomerId(Context c) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
    	// Stored under a HAPI_ key, which isPrefExcluded keeps out of exports, imports and clean
    	// imports. Returns -1 when nothing is stored.
    	return prefs.getInt("HAPI_INSTCONF_CUSTID", -1);
    }
    
    public static void storeCustomerId(Context c, Integer custid) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		
	    final SharedPreferences.Editor edit = prefs.edit();
		// custid must not be null, because unboxing it for putInt would throw.
		edit.putInt("HAPI_INSTCONF_CUSTID", custid);
		
		
		edit.commit();
		
		IHUtils.logWarning("IH_Utils", "Stored customer id " + custid);    	    	    	
    }

    /**
     * Returns null unless both id and name are present. Like every HAPI_ key, these are never
     * exported or imported.
     */
    public static ConfigInfo getDownloadConf(Context c) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
    	
    	String id = prefs.getString("HAPI_DLCONF_ID", null);
    	String name = prefs.getString("HAPI_DLCONF_NAME", null);
    	if (id == null || name == null) {
    		return null;
    	}
    	return new ConfigInfo(id, name);
    }
    
    /**
     * Returns null unless both the installed id and name are present.
     */
    public static ConfigInfo getInstalledConf(Context c) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
    	
    	String id = prefs.getString("HAPI_INSTCONF_ID", null);
    	String name = prefs.getString("HAPI_INSTCONF_NAME", null);
    	if (id == null || name == null) {
    		return null;
    	}
    	return new ConfigInfo(id, name);
    }    
    
    /**
     * info must not be null; id and name are committed in one edit.
     */
    public static void storeDownloadConf(Context c, ConfigInfo info) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
	    final SharedPreferences.Editor edit = prefs.edit();
		edit.putString("HAPI_DLCONF_ID", info.getId());
		edit.putString("HAPI_DLCONF_NAME", info.getName());
		edit.commit();
		
		IHUtils.logWarning("IH_Utils", "Stored dl conf " + info.getName() + " (" + info.getId() +")");    	    	    	
    }
    
    public static void saveConfigInfo(Context c, ConfigInfo info) {
    	// Stores the download configuration, not the installed one.
    	storeDownloadConf(c, info);
    }

    public static void storeInstalledConf(Context c, ConfigInfo info) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
	    final SharedPreferences.Editor edit = prefs.edit();
		edit.putString("HAPI_INSTCONF_ID", info.getId());
		edit.putString("HAPI_INSTCONF_NAME", info.getName());
		edit.commit();
		
		IHUtils.logWarning("IH_Utils", "Stored installed conf " + info.getName() + " (" + info.getId() +")");    	    	    	
    }    
    

    /**
     * Copies the content at uri into one fixed file, tmpiconfile, in the app files dir and returns
     * it, or null on any failure. Every call writes that same file, so each copy replaces the
     * previous one.
     */
    public static File copyUriToTempFile(Context context, Uri uri) {
		File tempFile = null;
		InputStream is = null;
		OutputStream os = null;
    	try
		{
		    is = context.getContentResolver().openInputStream(uri);

	        File sdCard = context.getFilesDir();
	        tempFile = new File(sdCard, "tmpiconfile");
	        tempFile.setWritable(true, false);
	    	    	
	        os = new FileOutputStream(tempFile);
	        
	        byte buffer[] = new byte[1024];
	        int read = 0;
	        
	        // Stops at end of stream, when read returns -1, and also on a read of 0 bytes.
	        while((read = is.read(buffer)) > 0) {
	        	os.write(buffer, 0, read);
	        }
	        os.close();
	        is.close();

		}
		catch (Exception e)
		{
		    IHUtils.logErrorWithThrowable("IH_Utils", "Could not copy uri to temp file", e);
		    tempFile = null;
		}
		finally
		{
		    closeQuietly(os);
		    closeQuietly(is);
		}
		return tempFile;
    }
    
    /**
     * Hash a string using SHA1.
     */
	public static String hashSha1(String text) {
		
		// Returns "$SHA1$" followed by 40 lowercase hex digits, or null on failure. The text is
		// hashed in the platform default charset.
		String hex = null;
	    try
	    {
		    MessageDigest msgDigest = MessageDigest.getInstance("SHA-1");
		    msgDigest.update(text.getBytes());
		    byte byteDigest[] = msgDigest.digest();
	
		    StringBuffer strHexString = new StringBuffer();
	
		    for (int i = 0; i < byteDigest.length; i++)
		    {
		        String hexByte = Integer.toHexString(0xFF & byteDigest[i]);
	
		        // A byte below 0x10 gets a leading zero (0x0a becomes "0a"), so each byte gives
		        // two digits.
		        if (hexByte.length() < 2)
		        {
		            strHexString.append(0);
		        }
	
		        strHexString.append(hexByte);
		    }
	        hex = "$SHA1$" + strHexString.toString();
	    }
	    catch (Exception ex)
	    {
	        IHUtils.logError("IH_Utils", "Could not sha1 string");
	    }
	    
	    return hex;
	}
	
	/**
	 * Formats seconds as mm:ss, with an hours part in front from one hour on; null or a negative
	 * value gives "--:--". For example, 125 gives "02:05", and 3725 gives s = 5, m = 2, h = 1, so
	 * "1:02:05".
	 */
	public static String formatMediaTime(Double seconds) {
		String toret = "--:--";
		
		if (seconds == null || seconds < 0) return toret;
		
		try {
			Double s  = seconds % 60;
		    Double m  = (seconds - s) / 60 % 60;
		    Double h  = (double) Math.round((seconds - s - (m * 60)) / 3600);

		    toret = String.format("%02d:%02d", m.intValue(), s.intValue());
		    if (h > 0) 
		    	toret = String.format("%d:%s", h.intValue(), toret);
		
		} catch (Exception e) {
			IHUtils.logWarning("IH_Utils", "Could not convert mediatime");
			toret = "--:--";
		}
		return toret;
	}
	
    /**
     * Decodes in two passes: bounds only, then a power-of-two subsampled decode. The result is
     * stretched to targetSize on both sides, so non-square images are distorted. Returns null if
     * the image cannot be decoded, and throws FileNotFoundException when the URI cannot be opened.
     */
    public static Bitmap decodeScaledBitmap(Context c, final Uri imageUri, int targetSize, boolean useAlpha) throws FileNotFoundException {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream is = c.getContentResolver().openInputStream(imageUri);
        try {
        	BitmapFactory.decodeStream(is, null, o);
        } finally {
        	closeQuietly(is);
        }

        o.inSampleSize = computeSampleSize(o, targetSize, targetSize);
        IHUtils.logDebug("IH_Utils", "Scaling (square) image by " + o.inSampleSize);

        // Decode with inSampleSize
        o.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel instead of four but has no transparency.
        if (useAlpha) {
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;        	
        } else {			
			o.inPreferredConfig = Bitmap.Config.RGB_565;
		}
        
        // The stream is opened again because the bounds pass consumed and closed the first one.
        InputStream is2 = c.getContentResolver().openInputStream(imageUri);
        Bitmap tmpbmp;
        try {
        	tmpbmp = BitmapFactory.decodeStream(is2, null, o);
        } finally {
        	closeQuietly(is2);
        }
        if (tmpbmp != null) {
	    	Bitmap scaled = Bitmap.createScaledBitmap(tmpbmp, targetSize, targetSize, false);
	    	// The source may be returned as is when no scaling is needed
	    	if (scaled != tmpbmp) {
	    		tmpbmp.recycle();
	    	}
	    	return scaled;
        }
        return null;
    }
	
    /**
     * The result is near width and height by a power of two but not exact. Returns null when the
     * file is missing or is not an image.
     */
    public static Bitmap decodeSampledFile(Context c, File imageFile, int width, int height, boolean useAlpha) {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), o);

        o.inSampleSize = computeSampleSize(o, width, height);
        IHUtils.logDebug("IH_Utils", "Scaling image by " + o.inSampleSize);

        // Decode with inSampleSize
        o.inJustDecodeBounds = false;
        if (useAlpha) {
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;        	
        } else {			
			o.inPreferredConfig = Bitmap.Config.RGB_565;
		}
        
        return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), o);
    }
    
    /**
     * The URI version of decodeSampledFile. The stream is opened twice, once for bounds and once
     * for pixels, and each is closed.
     */
    public static Bitmap decodeSampledUri(Context c, final Uri imageUri, int width, int height, boolean useAlpha) throws FileNotFoundException {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream is = c.getContentResolver().openInputStream(imageUri);
        try {
        	BitmapFactory.decodeStream(is, null, o);
        } finally {
        	closeQuietly(is);
        }

        o.inSampleSize = computeSampleSize(o, width, height);
        IHUtils.logDebug("IH_Utils", "Scaling image by " + o.inSampleSize);

        // Decode with inSampleSize
        o.inJustDecodeBounds = false;
        if (useAlpha) {
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;        	
        } else {			
			o.inPreferredConfig = Bitmap.Config.RGB_565;
		}
        InputStream is2 = c.getContentResolver().openInputStream(imageUri);
        try {
        	return BitmapFactory.decodeStream(is2, null, o);
        } finally {
        	closeQuietly(is2);
        }
    }    
    
    public static Bitmap decodeScaledUriExact(Context c, final Uri imageUri, int width, int height, boolean useAlpha) throws FileNotFoundException {
        // Decodes subsampled, then resizes exactly to width x height, ignoring the aspect ratio.
        Bitmap pic = decodeSampledUri(c, imageUri, width, height, useAlpha);
        Bitmap scaledPic = Bitmap.createScaledBitmap(pic, width, height, false);
        // The source may be returned as is when no scaling is needed
        if (scaledPic != pic) {
        	pic.recycle();
        }
        return scaledPic;    
    }
    
    /**
     * Picks a power of two from the wanted width and the image's larger side, and only when the
     * image exceeds the wanted size. For a 4000x3000 image and width 500: 500 / 4000 = 0.125, log
     * base 0.5 gives 3, so 8, and the decoder yields 500x375. With width 1000 the result is 4.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int width, int height) {
    	int sampleSize = 1;
    	if (options.outHeight > height || options.outWidth > width) {
	    	int biggestSize = Math.max(options.outHeight, options.outWidth);
	    	
	    	sampleSize = (int)Math.pow(2, (int) Math.round(Math.log((double)width / biggestSize) / Math.log(0.5)));    		
    	}
        return sampleSize;
    }    
    
    public static void showModeSelection(final IHDevActivity activity, final DevThermostat dinfo) {
    	// Same as showThermostatModeDialog.
    	showThermostatModeDialog(activity, dinfo);
    }

    /**
     * Lists the thermostat's modes in the mode map's iteration order; picking one calls
     * setModeFromUI and shows a toast. The three arrays are filled in the same order, so an index
     * from the dialog selects the matching key, label and action.
     */
    public static void showThermostatModeDialog(final IHDevActivity activity, final DevThermostat dinfo) {
    	if (dinfo == null) {
    		IHUtils.logError("IH_Utils", "Could not open popup : thermostat device is null");
    		return;
    	}
    	String[] actions_list = null;
    	
    	final CustomAction[] actions_list_actions = new CustomAction[dinfo.getAvailableModes().size()];
		
		actions_list = new String[dinfo.getAvailableModes().size()];
		final String[] actions_list_names = new String[dinfo.getAvailableModes().size()];
		int i = 0;
		for (String key : dinfo.getAvailableModes().keySet()) {
			actions_list[i] = key;
			i++;
		}		
		
		for (i = 0; i < actions_list.length; i++) {
			actions_list_names[i] = dinfo.getAvailableModes().get(actions_list[i]).getSmartName(activity);
			actions_list_actions[i] = dinfo.getAvailableModes().get(actions_list[i]);
		}
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(R.string.menu_chooseaction);
    	
		builder.setItems(actions_list_names, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface di, final int sel) {
	    		dinfo.setModeFromUI(actions_list_actions[sel]);
	    		Toast.makeText(activity, activity.getString(R.string.toast_thermostat_mode, actions_list_names[sel]), Toast.LENGTH_SHORT).show();
	    		di.dismiss();
	    	}
		});

		builder.setNeutralButton(R.string.menu_close, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface di, final int sel) {
    			di.dismiss();
	    	}
		});    		    	

		

		// The popup count goes up just before show and down in the dismiss listener, which runs
		// however the dialog closes, so the two calls stay paired.
		AlertDialog d = builder.create();
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				activity.decrementPopups();
			}
		});
        activity.incrementPopups();
		d.show();    		
    }
    
    /**
     * Shows the multi-switch values with optional icons and returns the dialog, or null when dinfo
     * or its values are null. Values keep the map's order unless isSortById sorts them by key.
     */
    public static AlertDialog showMultiSwitchDialog(final IHDevActivity activity, final DevMultiSwitch dinfo) {
    	AlertDialog dialog = null;
    	if (dinfo != null && dinfo.getAvailableValues() != null) {
    		
    		final HashMap<String, Drawable> iconCache = new HashMap<String, Drawable>();
        	String[] actions_list = null;
        	
        	final CustomAction[] actions_list_actions = new CustomAction[dinfo.getAvailableValues().size()];
    		
    		actions_list = new String[dinfo.getAvailableValues().size()];
    		
    		boolean hasTempIcon = false;
    		int i = 0;
    		for (String key : dinfo.getAvailableValues().keySet()) {
    			if (hasTempIcon == false && dinfo.getAvailableValues().get(key).hasIcon()) {
    				hasTempIcon = true;
    			}
    			actions_list[i] = key;
    			i++;
    		}
    		
    		// Sorting happens before the names and actions arrays are filled, so all three arrays
    		// share one order.
    		if (dinfo.isSortById()) {
    			Arrays.sort(actions_list);
    		}
    		
    		final String[] actions_list_names = new String[actions_list.length];
    		for (i = 0; i < actions_list.length; i++) {
    			actions_list_names[i] = dinfo.getAvailableValues().get(actions_list[i]).getName();
    		}

    		for (i = 0; i < actions_list.length; i++) {
    			actions_list_actions[i] = dinfo.getAvailableValues().get(actions_list[i]);
    		}    		

    		// When any value has an icon, rows without one keep an invisible placeholder so the
    		// texts line up. When none has, the image view is removed.
    		final boolean anyIcon = hasTempIcon;
    		ArrayAdapter<CustomAction> adapter = new ArrayAdapter<CustomAction>(activity, R.layout.multiswitch_item, 
    				R.id.text1, actions_list_actions) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                   // User super class to create the View
                   View v = super.getView(position, convertView, parent);
                   TextView tv = (TextView)v.findViewById(R.id.text1);
                   tv.setText(actions_list_actions[position].getName());
            	   ImageView iv = (ImageView)v.findViewById(R.id.icon);

                   if (actions_list_actions[position].hasIcon()) {
                	   // Drawables are cached by action id because getView runs again as rows
                	   // scroll. The cache is emptied when a choice or the close button closes the
                	   // dialog.
                	   Drawable d = iconCache.get(actions_list_actions[position].getId());
                	   if (d == null) {
	                	   d = actions_list_actions[position].getIconDrawable(activity);
	                	   iconCache.put(actions_list_actions[position].getId(), d);
                	   }
                	   iv.setImageDrawable(d);
                	   iv.setVisibility(View.VISIBLE);
                   } else if (actions_list_actions[position].getThumbnailUri(activity) != null) {
                	   Picasso.with(activity).load(actions_list_actions[position].getThumbnailUri(activity)).fit().into(iv); 
                	   iv.setVisibility(View.VISIBLE);
                   } else {
                	   iv.setVisibility(anyIcon ? View.INVISIBLE : View.GONE);
                   }
                   
                   

                   return v;
                }
            };    		
    		
    		// The dialog is built on the connector's current device activity rather than on the
    		// activity argument, which is still used for toasts and the popup count.
    		AlertDialog.Builder builder = new AlertDialog.Builder(dinfo.getConnector().getIHMain().getCurrentIHDevActivity());

    		builder.setTitle(R.string.menu_chooseaction);
            
    		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
    	    	public void onClick(DialogInterface di, final int sel) {
    	    		dinfo.setStatusFromUI(actions_list_actions[sel]);
    	    		Toast.makeText(activity, activity.getString(R.string.toast_switch, dinfo.getName(), actions_list_names[sel]), Toast.LENGTH_SHORT).show();
    	    		di.dismiss();
    				iconCache.clear();
    	    	}
    		});

    		builder.setNegativeButton(R.string.menu_close, new DialogInterface.OnClickListener() {
    	    	public void onClick(DialogInterface di, final int sel) {
    		    	try {
    		    		di.dismiss();
    		    	} catch (Exception e) {
    		    		IHUtils.logWarningWithThrowable("IH_Utils", "Could not close dialog", e);
    		    		
    		    	}
    				iconCache.clear();
    	    	}
    		});    		    	

    		

    		// showDialogWithMargins already shows the dialog, so the dismiss listener and the
    		// popup increment come after it is on screen.
    		dialog = showDialogWithMargins(builder, 10, 10);
    		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface arg0) {
					activity.decrementPopups();
				}
			});
            activity.incrementPopups();
    	}
    	
    	return dialog;
    }
    
    /**
     * Shows the same list as showMultiSwitchDialog for alarm states, but a choice may first ask
     * for a PIN. The state change runs through ActionLauncher.launchAction instead of inside the
     * click handler.
     */
    public static AlertDialog showAlarmStateDialog(final IHDevActivity activity, final DevAlarmState dinfo) {
    	AlertDialog dialog = null;
    	if (dinfo != null && dinfo.getAvailableValues() != null) {
    		
    		final HashMap<String, Drawable> iconCache = new HashMap<String, Drawable>();
        	String[] actions_list = null;
        	
        	final CustomAction[] actions_list_actions = new CustomAction[dinfo.getAvailableValues().size()];
    		
    		actions_list = new String[dinfo.getAvailableValues().size()];
    		
    		boolean hasTempIcon = false;
    		int i = 0;
    		for (String key : dinfo.getAvailableValues().keySet()) {
    			if (hasTempIcon == false && dinfo.getAvailableValues().get(key).hasIcon()) {
    				hasTempIcon = true;
    			}
    			actions_list[i] = key;
    			i++;
    		}
    		
    		if (dinfo.isSortById()) {
    			Arrays.sort(actions_list);
    		}
    		
    		final String[] actions_list_names = new String[actions_list.length];
    		for (i = 0; i < actions_list.length; i++) {
    			actions_list_names[i] = dinfo.getAvailableValues().get(actions_list[i]).getName();
    		}

    		for (i = 0; i < actions_list.length; i++) {
    			actions_list_actions[i] = dinfo.getAvailableValues().get(actions_list[i]);
    		}    		

    		final boolean anyIcon = hasTempIcon;
    		ArrayAdapter<CustomAction> adapter = new ArrayAdapter<CustomAction>(activity, R.layout.multiswitch_item, 
    				R.id.text1, actions_list_actions) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                   // User super class to create the View
                   View v = super.getView(position, convertView, parent);
                   TextView tv = (TextView)v.findViewById(R.id.text1);
                   tv.setText(actions_list_actions[position].getName());
                   
            	   ImageView iv = (ImageView)v.findViewById(R.id.icon);
            	   
                  if (actions_list_actions[position].hasIcon()) {
            	   
                	   Drawable d = iconCache.get(actions_list_actions[position].getId());
                	   if (d == null) {
	                	   d = actions_list_actions[position].getIconDrawable(activity);
	                	   iconCache.put(actions_list_actions[position].getId(), d);
                	   }
	        	   iv.setImageDrawable(d);
	        	   iv.setVisibility(View.VISIBLE);
                  } else if (actions_list_actions[position].getThumbnailUri(activity) != null) {
                	   Picasso.with(activity).load(actions_list_actions[position].getThumbnailUri(activity)).fit().into(iv); 
                   } else {
                	   iv.setVisibility(anyIcon ? View.INVISIBLE : View.GONE);
                   }                  
                  

                   return v;
                }
            };    		
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(dinfo.getConnector().getIHMain().getCurrentIHDevActivity());

    		builder.setTitle(R.string.menu_chooseaction);
            
    		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
    	    	public void onClick(DialogInterface di, final int sel) {

    				// The list dialog is closed before the PIN dialog opens, so only one of them
    				// is on screen.
    				di.dismiss();
    				
    				iconCache.clear();

    				
    				if (dinfo.isPinCodeCapable()) {
    					final EditText pinText = new EditText(dinfo.getConnector().getIHMain().getCurrentIHDevActivity());
    					// The chosen action is held in a final local so the PIN dialog's OK
    					// handler can use it later.
    					final CustomAction action = actions_list_actions[sel];
    					final AlertDialog pinDialog = new AlertDialog.Builder(dinfo.getConnector().getIHMain().getCurrentIHDevActivity())
    						.setTitle("PIN Code")
    						.setMessage("Please enter PIN Code")
    						.setView(pinText)
    						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int whichButton) {

    								// The PIN is read when OK is pressed and passed, with the
    								// action, to setStatusFromUI inside the launched task.
    								final Editable enteredText = pinText.getText();
    								
    								ActionLauncher.launchAction(new Task() {
    					    			public boolean runTask() {
    					    				dinfo.setStatusFromUI(action, enteredText.toString());
    					    				return true;
    					    			}
    					    		});
    					    		Toast.makeText(activity, activity.getString(R.string.toast_switch, dinfo.getName(), action.getName()), Toast.LENGTH_SHORT).show();
    							}
    						})
    						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int whichButton) {
    								dialog.dismiss();
    							}
				        	})
				        	.show();

	        	        // Applied after show(). Numeric PINs get a masked number pad, and the
	        	        // keyboard's done or enter key presses the OK button. For a done action
	        	        // the key event is not examined.
	        	        if (dinfo.isNumericOnlyPINCode()) {
	        	        	pinText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
	        	        	pinText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        	        	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	        	    	boolean handled = false;
	        	        	        if (actionId == EditorInfo.IME_ACTION_DONE || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
	        							pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	        	        	            handled = true;
	        	        	        }
	        	        	        return handled;
	        	        	    }
	        	        	});
	        	        }	        	        

    				} else {
	    				ActionLauncher.launchAction(new Task() {
	    	    			public boolean runTask() {
	    	    				// Without PIN support, the fixed string "pincode" is passed as the
	    	    				// code argument.
	    	    				dinfo.setStatusFromUI(actions_list_actions[sel], "pincode");
	    	    				return true;
	    	    			}
	    	    		});
	    	    		Toast.makeText(activity, activity.getString(R.string.toast_switch, dinfo.getName(), actions_list_names[sel]), Toast.LENGTH_SHORT).show();
    				}
    	    		    		    		
    	    	}
    		});

    		builder.setNeutralButton(R.string.menu_close, new DialogInterface.OnClickListener() {
    	    	public void onClick(DialogInterface di, final int sel) {
    				di.dismiss();
    				
    				iconCache.clear();    				    		
    	    	}
    		});    		    	

    		
    		dialog = builder.create();
    		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface arg0) {
					activity.decrementPopups();
				}
			});
            activity.incrementPopups();
            
    		dialog.show();    		


    	}
    	
    	return dialog;
    }
    
    public static AlertDialog showDialogWithMargins(AlertDialog.Builder builder) {
    	// Uses a 16 dp top margin and no side margin.
    	return showDialogWithMargins(builder, 16, 0);
    }
    
    /**
     * Show dialog and set the margins of its list. 
     * @param margin_v Top margin, in dp
     * @param margin_h Side margins, in dp
     * @return the shown dialog
     */
    public static AlertDialog showDialogWithMargins(AlertDialog.Builder builder, int margin_v, int margin_h) {
		// The dialog is shown before its list is read, so its views exist by then. The builder
		// must have set items or an adapter; otherwise getListView() returns null.
		AlertDialog dialog = builder.create();
		dialog.show();
		
		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) dialog.getListView().getLayoutParams();
        
		// Margins are converted with densityDpi / 160; for example, 10 dp at 480 dpi gives 30 px.
		// The bottom margin is always 0.
		int margin = (int)dpToPxByDensity(margin_v, builder.getContext());
		int sidemargin = (int)dpToPxByDensity(margin_h, builder.getContext());
		marginParams.setMargins(sidemargin, margin, sidemargin, 0);
		
		return dialog;    	
    }
    
    /**
     * Every wrapper here, including setDialogMargins, shows the dialog through
     * showDialogWithMargins.
     */
    public static AlertDialog showDialog(AlertDialog.Builder builder) {
    	return showDialogWithMargins(builder);
    }

    public static AlertDialog showDialog(AlertDialog.Builder builder, int margin_v, int margin_h) {
    	return showDialogWithMargins(builder, margin_v, margin_h);
    }

    public static AlertDialog showDialogAt(AlertDialog.Builder builder, int margin_v, int margin_h) {
    	return showDialogWithMargins(builder, margin_v, margin_h);
    }

    public static AlertDialog setDialogMargins(AlertDialog.Builder builder, int margin_v, int margin_h) {
    	return showDialogWithMargins(builder, margin_v, margin_h);
    }

    public static float dpToPx(Context context, float dp) {
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    // Converts through TypedValue using the display's density scale, unlike dpToPxByDensity's
	    // densityDpi / 160.
	    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	    return px;
	}    
    
    public static int getDrawableResId(Context c, String resname) {
    	// getIdentifier returns 0 when the app package has no drawable of that name, which is what
    	// callers test for.
    	return c.getResources().getIdentifier(resname, "drawable", c.getPackageName());
    }
    
    /** The bitmap of the drawable of that name, null when there is none. */
    public static Bitmap loadBitmap(Context c, String resname) {
    	int resId = getDrawableResId(c, resname);
    	if (resId <= 0) {
    		IHUtils.logError("IH_Utils", "Error finding bitmap : " + resname);
    		return null;
    	}
    	return BitmapFactory.decodeResource(c.getResources(), resId);
    }

    public static Uri getDrawableUri(Context c, String id) {
    	
    	int resId = IHUtils.getDrawableResId(c, id);
		if (resId <= 0) {
			IHUtils.logError("IH_Utils", "Error finding icon : " + id);
			return null;
		}
		
		return resourceUri(c, resId);
    }
    /**
     * Builds an android.resource URI from r's package, type and entry names, in the form
     * package/drawable/name.
     */
    private static final Uri resourceUri(Context c, int r) {
    	return Uri.parse(
    			ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + 
    					c.getResources().getResourcePackageName(r) + '/' + 
    					c.getResources().getResourceTypeName(r) + '/' + 
    					c.getResources().getResourceEntryName(r) 
    					);
    	}	
	
	public static boolean isPackageInstalled(Context c, String packagename) {
	    PackageManager pm = c.getPackageManager();
	    boolean app_installed = false;
	    try {
	       // A NameNotFoundException from the lookup means the package is not installed.
	       PackageInfo info = pm.getPackageInfo(packagename,PackageManager.GET_ACTIVITIES);
	       app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	       app_installed = false;
	    }
	    return app_installed ;
	}	
	
    

	public static String readAssetText(String fname, AssetManager am) {
		String ret = null;
		try {
		  // Sizes the buffer from available() and fills it with one read(), relying on both to
		  // cover the whole asset. The bytes are decoded in the default charset. Returns null if
		  // the asset cannot be opened.
		  InputStream is = am.open(fname);
		  int size = is.available();
		  byte[] buffer = new byte[size];
		  is.read(buffer);
		  is.close();
		  ret = new String(buffer);
		} catch (IOException e) {
			IHUtils.logErrorWithThrowable("IH_Utils", "Error buffer read !!", e);
		}
		return ret;
	}
	
	public static void applySavedLanguage(Context c, SharedPreferences prefs) {
		// APP_LANGUAGE holds a language code, or auto to keep the system language.
		String lng = prefs.getString("APP_LANGUAGE", "auto");
		if (lng != null && !lng.equalsIgnoreCase("auto")) {			
			setLocale(c, lng);
		}
	}
	
	/**
	 * Changes the process-wide default Locale as well as the configuration of c's resources.
	 */
	private static Context setLocale(Context c, String lang) {
	    Locale locale = new Locale(lang);
	    Locale.setDefault(locale);
	    Resources res = c.getResources();
	    Configuration config = res.getConfiguration();
	    config.locale = locale;
	    res.updateConfiguration(config, res.getDisplayMetrics());
	    return c;
	}
	
	/***********************************************************************************************
	 * 
	 * Logs
	 * 
	 ***********************************************************************************************/	
	
	public static void logWithCrashlytics(int priority, String tag, String message) {
		try {
			com.crashlytics.android.Crashlytics.log(priority, tag, message);
		} catch (Exception e) {
			Log.println(Log.ERROR, tag, "Error logging with crashlytics");
			Log.println(priority, tag, message);
		}
	}
	
	public static void logWarning(String tag, String message) {
		logWarningWithThrowable(tag, message, null);
	}	
	
	/**
	 * With a throwable, three lines go out: the message, the throwable's toString, then its full
	 * stack trace.
	 */
	public static void logWarningWithThrowable(String tag, String message, Throwable tr) {
		logWithCrashlytics(Log.WARN, tag, "W" + "/" + tag + ":" + message);

		if (tr != null) {
			logWithCrashlytics(Log.WARN, tag, "W" + "/" + tag + ":" + tr.toString());
			logWithCrashlytics(Log.WARN, tag, "W" + "/" + tag + ":" + stackTraceToString(tr));
		}
	}
	
	
	public static void logInfo(String tag, String message) {
		logWithCrashlytics(Log.INFO, tag, "I" + "/" + tag + ":" + message);
	}

	public static void logInfo(String tag, String message, Throwable tr) {
		// Same as logInfoWithThrowable.
		logInfoWithThrowable(tag, message, tr);
	}

	public static void logInfoWithThrowable(String tag, String message, Throwable tr) {
		logWithCrashlytics(Log.INFO, tag, "I" + "/" + tag + ":" + message);

		if (tr != null) {
			logWithCrashlytics(Log.INFO, tag, "I" + "/" + tag + ":" + tr.toString());
			logWithCrashlytics(Log.INFO, tag, "I" + "/" + tag + ":" + stackTraceToString(tr));
		}
	}
	
	public static void logDebug(String tag, String message)	{
		logWithCrashlytics(Log.DEBUG, tag, "D" + "/" + tag + ":" + message);
	}
	
	public static void logError(String tag, String message) {
		logWithCrashlytics(Log.ERROR, tag, "E" + "/" + tag + ":" + message);
	}

	
	public static void logErrorWithThrowable(String tag, String message, Throwable tr) {
		logWithCrashlytics(Log.ERROR, tag, "E" + "/" + tag + ":" + message);

		if (tr != null) {
			logWithCrashlytics(Log.ERROR, tag, "E" + "/" + tag + ":" + tr.toString());
			logWithCrashlytics(Log.ERROR, tag, "E" + "/" + tag + ":" + stackTraceToString(tr));
		}
	}	
	
	private static String stackTraceToString(Throwable tr) {
		return Log.getStackTraceString(tr);
	}
	
	
	
	/***********************************************************************************************
	 * 
	 * Update installation check
	 * 
	 ***********************************************************************************************/
	
	public static boolean isSideloadBuild(Context c) {
		// Matched by exact package name. checkForUpdate runs only for this build.
		return c.getPackageName().equals("com.galnono.sideload");
	}
	
	public static boolean isPartnerBuild(Context c) {
		// Matched by exact package name. For this build, isPrefExcluded also excludes LOCK_CONFIG.
		return c.getPackageName().equals("com.evertygo.homeautomation.app");
	}

	/** The installer-managed build (the partner build): its configuration comes from the installer. */
	public static boolean isManagedBuild(Context c) {
		return isPartnerBuild(c);
	}

	/** The evertygo build is the partner build. */
	public static boolean isEvertygoBuild(Context c) {
		return isPartnerBuild(c);
	}

	/** The installer cloud (HAPI) is used by the partner build once its licence is configured. */
	public static boolean isHapiEnabled(Context c) {
		return isPartnerBuild(c) && LicenseManager.getInstance().isConfigured();
	}
	
	/**
	 * For the sideload build only, queries a version endpoint at most once a day and posts a
	 * notification when it reports a higher versionCode. The check date is saved before the
	 * request starts, so a failed request still waits a day.
	 */
	public static void checkForUpdate(final Context c) {
		 if (isSideloadBuild(c)) {
			 SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(c);
			Long vcheckdate = appPrefs.getLong("vcheck_date", 0);
			
			GregorianCalendar cal = new GregorianCalendar();
			cal.add(Calendar.DATE, -1);
			// The check runs when now minus one day is later than the last check: with the last
			// check yesterday at 09:00 and now 10:00, yesterday 10:00 is later, so it runs. The
			// default of 0 is the epoch, so the first call always checks.
			if (cal.getTime().after(new Date(vcheckdate))) {
				final SharedPreferences.Editor editor = appPrefs.edit();
			    editor.putLong("vcheck_date", new Date().getTime());
			    editor.commit();
				
			    (new IHAsyncTask<Void, Void, Void>() {
			    	@Override
		 			public Void doInBackground(Void... nullparams) {
		 	    		HttpURLConnection connection = null;
		 		
		 	    		String json = null;
		 	    		
		 				try {
		 					connection = (HttpURLConnection) new URL("https://service.app.example/api/app/android/lastversion").openConnection();
		 					
		 					InputStream in = connection.getInputStream();
		 					BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
		 					String line;
		 					
		 					StringBuffer sb = new StringBuffer();
	 				        while((line = buffer.readLine()) != null) {
	 				            // Lines are joined with \r, which the JSON parser treats as
	 				            // whitespace.
	 				            sb.append(line); sb.append('\r');
	 				        }
	 				        buffer.close();
	 			        
	 				        json = sb.toString();
		                 
		 				} catch(Exception e) {
		 					e.printStackTrace();
		 					IHUtils.logErrorWithThrowable("IH_Utils", "Error in http connection " + e.toString(), e);
		 				} finally {

		 					if(connection != null) {
		 						connection.disconnect(); 
		 					}
		 				}
		 				
		 				if (json != null) {
		 		        	try {
		 		        		IHUtils.logDebug("IH_Utils", "VERSION got json = " + json);
		 		            	
		 		        		
		 		        		ObjectMapper mapper = createJsonMapper();
		 				    	VersionJson vjson = mapper.readValue(json, VersionJson.class);

		 				    	IHUtils.logDebug("IH_Utils", "VERSION Last is = " + vjson.payload.version + " / " + vjson.payload.versionCode.toString());
		 				    	
		 				    	int curversion = IHUtils.getVersionCode(c);
		 				    	// getVersionCode returns 9999999 when the package info cannot be
		 				    	// read, which suppresses the notification unless the server
		 				    	// reports a higher code.
		 				    	if (vjson.payload.versionCode > IHUtils.getVersionCode(c)) {
		 				    		IHUtils.showUpdateNotification(c, curversion, vjson.payload.version);
		 				    	}
		                        
		 		            }  catch(Exception e) {
		 		            	IHUtils.logErrorWithThrowable("IH_Utils", "Could not get last version", e);
		 		            	e.printStackTrace();
		 		            }
		 		        }
		 				
	 		 			return null;        				        			        			        				 			      					
		 			}
		 		}).execute((Void) null);		    
			}
		}
	}
	
	public static int getVersionCode(Context c) {
		PackageInfo pInfo = null;
		try {
			pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns 9999999 when the package info is unavailable.
		return pInfo != null ? pInfo.versionCode : 9999999;
	}
	
	public static String getVersionName(Context c) {
		PackageInfo pInfo = null;
		try {
			pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null when the package info is unavailable; showUpdateNotification then puts the
		// text null into its link.
		return pInfo != null ? pInfo.versionName : null;
	}

	/**
	 * Posts an auto-cancelling notification that opens a web install page with the current version
	 * code and name in its query. The fixed id 12345 makes a later call replace the earlier
	 * notification instead of adding a second one.
	 */
	public static void showUpdateNotification(Context c, Integer curvcode, String newversion) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/install?curversion=" + curvcode + "&curVersionLabel=" + getVersionName(c)));
		PendingIntent pIntent = PendingIntent.getActivity(c, 0, intent, 0);
		// build notification
		Notification n  = new Notification.Builder(c)
		.setContentTitle(c.getString(R.string.msg_updateavailable))
		.setContentText("Version : " + newversion)
		.setContentIntent(pIntent)
		.setAutoCancel(true)
			.setSmallIcon(R.drawable.ic_launcher)
				.getNotification();
		
		NotificationManager notificationManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(12345, n);
	}
	
	
}
