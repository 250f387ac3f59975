/*
 * Imports a configuration export, either a JSON file or a zip archive that may be password
 * protected, passed as the data URI of the launching intent. After a license gate, importUri turns
 * the URI into a local path, copying content URIs into the cache or first asking for storage
 * permission for file paths. importPath then extracts a zip or reads the file, and readStream
 * hands the text to showImportDialog, which parses it and lets the user pick sections. applyImport
 * writes the chosen sections, reloads IHMain and returns to DetailedHAActivity. The keys, titles,
 * selectedIndexes and filePath fields carry state between these steps and their callbacks.
 */
package com.galnono.common.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.DetailedHAActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.LiteVersionDialog;
import com.galnono.common.common.serializable.MultiplePreferencesObjects;
import com.galnono.common.common.serializable.PreferencesObjects;
import com.galnono.common.license.LicenseManager;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ImportConfActivity extends KioskActivity {
    IHMain ihMain;
    /**
     * keys and titles are parallel: entry i of each describes dialog item i.
     */
    ArrayList<String> keys = new ArrayList<String>();
    ArrayList<String> titles = new ArrayList<String>();
    /**
     * Holds indexes into keys, not the keys themselves; every index starts here because every box
     * starts checked.
     */
    ArrayList<Integer> selectedIndexes = new ArrayList<Integer>();
    /**
     * A field because the permission callback must import the same path after the user answers.
     */
    private String filePath = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mKioskAllowBack = true;

        ihMain = ((IHApplication)getApplicationContext()).getIHMain();

        // Without a valid license, the lite-version dialog is shown and the activity finishes when
        // that dialog is dismissed; returning here starts no import work.
        if(!LicenseManager.getInstance().checkLicense()) {
            LiteVersionDialog liteDialog = new LiteVersionDialog(this, AppResources.StringRes.liteversion_feature);
            liteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ImportConfActivity.this.finish();
                }
            });
            liteDialog.show();
            return;
        }

        if(ihMain.getCurrentIHDevActivity() != null) {
            ihMain.getCurrentIHDevActivity().finish();
        }

        Intent intent = getIntent();
        IHUtils.logDebug("IH_ImportConfActivity", "IMPORT action = " + intent.getAction());
        IHUtils.logDebug("IH_ImportConfActivity", "IMPORT type = " + intent.getType());
        IHUtils.logDebug("IH_ImportConfActivity", "IMPORT data = " + intent.getData());

        // Extras are only logged and do not affect the import.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                IHUtils.logDebug("IH_ImportConfActivity", "IMPORT BUNDLE " + key + " = " + extras.get(key));
            }
        }

        Uri data = getIntent().getData();
        String type = getIntent().getType();

        if(data != null) {
            // The data is cleared from the intent before importing, so later reads of
            // getIntent().getData() here find nothing.
            getIntent().setData(null);
            try {
                // Synchronous failures end in the invalid-file dialog, including a null path after
                // a failed copy, which throws in importPath. Failures inside later dialogs are
                // handled where they occur.
                importUri(data, type);
            } catch(Exception e) {
                showInvalidFileError();
                IHUtils.logErrorWithThrowable("IH_ImportConfActivity", "IMPORT err importing", e);
            }
        }
    }

    private void showInvalidFileError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText ed = new EditText(this);

        builder.setMessage("Invalid configuration export file");
        builder.setTitle("Error");
        builder.setView(ed);
        // OK closes the activity; a failing finish is logged rather than thrown.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    ImportConfActivity.this.finish();
                } catch(Throwable t) {
                    IHUtils.logError("IH_ImportConfActivity", "IMPORT could not quit");
                }
            }
        });
        builder.show();
    }

    /**
     * Reports success or failure with a toast, but marks preferences dirty, reloads IHMain and
     * opens DetailedHAActivity in both cases. FLAG_ACTIVITY_CLEAR_TOP brings an existing
     * DetailedHAActivity forward and closes the activities above it instead of stacking a new one.
     */
    private void applyImport(MultiplePreferencesObjects prefsObjects) {
        boolean res;
        res = IHUtils.importConfig(this, prefsObjects, true);
        if(res) {
            Toast.makeText(this, AppResources.StringRes.confimport_success, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, AppResources.StringRes.confimport_error, Toast.LENGTH_LONG).show();
        }

        IHMain.setPrefsDirty(true, this);
        ihMain.performIHMainReload();

        Intent intent = new Intent(this, DetailedHAActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * For an encrypted archive this method shows the password dialog and returns at once.
     * Extraction then runs in the OK handler, where any failure, such as a wrong password, is only
     * logged.
     */
    private void importZipFile(final ZipFile zipFile) throws ZipException, IOException {
        if(zipFile.isEncrypted()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText ed = new EditText(this);

            builder.setMessage("Please enter the config file password");
            builder.setTitle("Password");
            builder.setView(ed);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String pass = ed.getText().toString();
                    try {
                        zipFile.setPassword(pass);
                        importJsonFromZip(zipFile);
                    } catch (Exception e) {
                        IHUtils.logWarningWithThrowable("IH_ImportConfActivity", "Could not import file", e);
                    }
                }
            });
            builder.show();
        } else {
            importJsonFromZip(zipFile);
        }
    }

    /**
     * Each entry name is resolved to a canonical path and checked before anything is written. With
     * the cache at /c, for example, "a.json" becomes /c/a.json and passes, while "../a.json"
     * becomes /a.json and the whole archive is rejected.
     */
    private void importJsonFromZip(ZipFile zipFile) throws ZipException, IOException {
        File destDir = getCacheDir();
        String destPath = destDir.getCanonicalPath();
        for (Object header : zipFile.getFileHeaders()) {
            String entryName = ((FileHeader) header).getFileName();
            String entryPath = new File(destDir, entryName).getCanonicalPath();
            if (!entryPath.equals(destPath) && !entryPath.startsWith(destPath + File.separator)) {
                throw new ZipException("Invalid zip entry: " + entryName);
            }
        }
        // All entries are extracted, but only a top-level galnono_export.json is read.
        zipFile.extractAll(destDir.getPath());

        // The export must be a top-level galnono_export.json; without it, FileNotFoundException
        // propagates.
        File importFile = new File(getCacheDir().getPath() + "/galnono_export.json");

        if(importFile.exists()) {
            readFile(importFile);
        } else {
            throw new FileNotFoundException(importFile.getPath() + " not found");
        }
    }

    /**
     * Copies the stream into a new cache file with the "config" prefix and the given extension,
     * 1024 bytes at a time; read returns -1 at the end, which stops the loop. Returns the absolute
     * path, or null if any step throws.
     */
    private String copyToTempFile(InputStream inputStream, String fileExtension) {
        File cacheDir = getCacheDir();
        String tmpFile = null;

        try
        {
           final File tempDir = cacheDir;
           File tempFile = File.createTempFile("config", fileExtension, tempDir);

           OutputStream out = new FileOutputStream(tempFile);

           final byte[] buffer = new byte[1024];
           int read;

           while ((read = inputStream.read(buffer)) > 0)
           {
              out.write(buffer, 0, read);
           }
           out.close();
           inputStream.close();
           tmpFile = tempFile.getAbsolutePath();
        }
        catch (Exception e)
        {
           e.printStackTrace();
           tmpFile = null;
        }
        return(tmpFile);
    }

    private void importPath(String filePath) throws Exception {
        // The suffix test ignores case and only checks for "zip", so the extension chosen in
        // importUri decides the branch for a copied content stream.
        if(filePath.toLowerCase().endsWith("zip")) {
            // Zip archive, possibly password protected
            final ZipFile zipFile = new ZipFile(new File(filePath));

            // A damaged or non-zip file fails here, before any entry is checked or extracted.
            if(!zipFile.isValidZipFile()) {
                throw new Exception("Invalid zip file");
            }

            importZipFile(zipFile);
        } else {
            // Plain JSON export
            readFile(new File(filePath));
        }
    }

    private void importUri(Uri mUri, String type) throws Exception {
        // Content URIs have no usable file path, so the stream is copied into the cache. The
        // extension is ".zip" when the MIME type contains "zip" and ".json" otherwise;
        // "application/zip", for example, gives ".zip".
        if(mUri.getScheme().equals("content")) {
            String extension = ".json";
            if(type != null && type.contains("zip")) {
                extension = ".zip";
            }

            try {
                filePath = copyToTempFile(getContentResolver().openInputStream(mUri), extension);
            } catch (Exception e) {
                // A failure to open the stream is only logged; filePath keeps its earlier value,
                // and the import below still runs with it.
                IHUtils.logWarningWithThrowable("IH_ImportConfActivity", "Could not copy stream file", e);
            }

            importPath(filePath);
        } else {
            // Other schemes are read as file paths. Without the storage permission, the request is
            // made and the import resumes in onRequestPermissionsResult using the stored filePath.
            filePath = mUri.getPath();

            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                importPath(filePath);
            } else {
                IHUtils.logInfo("IH_ImportConfActivity", "Requestiong permission");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        5214);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        IHUtils.logInfo("IH_ImportConfActivity", "onRequestpermissionresult");

        switch (requestCode) {
            // 5214 is the code used in importUri; other request codes are ignored.
            case 5214: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try {
                        // Errors from this delayed import are logged only and show no dialog.
                        importPath(filePath);
                    } catch (Exception e) {
                        IHUtils.logErrorWithThrowable("IH_ImportConfActivity", "Error importing file", e);
                    }
                } else {
                    // A denied or cancelled request closes the activity.
                    finish();
                }
                return;
            }
        }
    }

    private void readFile(File file) throws IOException {
        readStream(new FileInputStream(file));
    }

    /**
     * readLine strips line endings and each line gets "\n" back, so the text ends with a newline.
     * The stream is closed before parsing starts.
     */
    private void readStream(InputStream inputStream) throws IOException {
        String ret = "";

        if ( inputStream != null ) {
            StringBuffer buf = new StringBuffer();
            String line;

            BufferedReader bre = new BufferedReader(
                    new InputStreamReader(inputStream));
            if ( inputStream != null ) {
                while (( line = bre.readLine()) != null) {
                    buf.append(line + "\n");
                }
            }
            inputStream.close();
            ret = buf.toString();
            showImportDialog(ret);
        }
    }

    private void showImportDialog(final String importJson) {
        try {
            // Any exception or a null parse result skips the dialog and falls through to the error
            // toast at the bottom.
            final MultiplePreferencesObjects prefsObjects = IHUtils.createJsonMapper().readValue(importJson, MultiplePreferencesObjects.class);

            if(prefsObjects != null) {
                ArrayList<String> prefsKeys = new ArrayList<String>(prefsObjects.prefsArray.keySet());
                // "DEFAULT" first, the other keys in alphabetical order
                Collections.sort(prefsKeys, new Comparator() {
                    @Override
                    public int compare(Object firstObj, Object secondObj) {
                        return compareKeys((String)firstObj, (String)secondObj);
                    }
                    public int compareKeys(String key1, String key2) {
                        String k1 = key1;
                        String k2 = key2;
                        // For example, "Home", "DASH" and "DEFAULT" sort as DEFAULT, DASH, Home;
                        // compareTo orders by character code, so uppercase letters sort before
                        // lowercase.
                        if(k1.equals("DEFAULT")) {
                            return -1;
                        } else if(k2.equals("DEFAULT")) {
                            return 1;
                        } else {
                            return k1.compareTo(k2);
                        }
                    }
                });

                for(String key : prefsKeys) {
                    keys.add(key);
                    // Each key gets the index it was just added at, so every section starts
                    // selected, matching the all-true checked array.
                    selectedIndexes.add(keys.indexOf(key));

                    // DEFAULT and DASH get fixed header titles; any other key is labelled with its
                    // "pref_systemname" value through the confimport_system format.
                    if(key.equals("DEFAULT")) {
                        titles.add(getString(AppResources.StringRes.pref_header_main_title));
                    } else if(key.equals("DASH")) {
                        titles.add(getString(AppResources.StringRes.pref_header_dashboard_title));
                    } else {
                        PreferencesObjects prefObject = prefsObjects.prefsArray.get(key);
                        titles.add(getString(AppResources.StringRes.confimport_system, prefObject.strArray.get("pref_systemname")));
                    }
                }

                // FILES is a pseudo-key added only when the export has directories; selecting it
                // imports the whole dirsArray.
                if(prefsObjects.dirsArray.size() > 0) {
                    keys.add("FILES");
                    selectedIndexes.add(keys.indexOf("FILES"));

                    titles.add(getString(AppResources.StringRes.confimport_files));
                }

                // keysArray has one slot per key, and there is one title per key, so toArray fills
                // it in place with the titles.
                final String[] keysArray = new String[keys.size()];
                final String[] items = titles.toArray(keysArray);

                // Creating and Building the Dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                boolean[] checked = new boolean[keys.size()];
                for(int i=0; i<checked.length; i++) {
                    checked[i] = true;
                }

                builder.setTitle(AppResources.StringRes.confimport_importtitle)
                        .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Checking appends the index. Unchecking finds where that value
                                // sits and removes by position, because remove(int) works by
                                // position, not value. For example, unchecking 1 in [0,1,2,3]
                                // gives [0,2,3], and checking it again gives [0,2,3,1].
                                if (isChecked) {
                                    selectedIndexes.add(which);
                                } else {
                                    selectedIndexes.remove(selectedIndexes.indexOf(which));
                                }
                            }
                        }).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                MultiplePreferencesObjects importObjects = new MultiplePreferencesObjects();

                                // Only the selected sections are copied into a fresh object, and
                                // the order of selectedIndexes does not matter because sections
                                // are put by key. With nothing selected, an empty object still
                                // goes to applyImport.
                                for(Integer keyId : selectedIndexes) {
                                    if(keys.get(keyId).equals("FILES")) {
                                        importObjects.dirsArray = prefsObjects.dirsArray;
                                    } else {
                                        importObjects.prefsArray.put(keys.get(keyId), prefsObjects.prefsArray.get(keys.get(keyId)));
                                    }
                                }

                                applyImport(importObjects);
                            }
                        }).setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            // Cancel closes the dialog and the activity without importing.
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                AlertDialog filterDialog = builder.create();
                filterDialog.show();
                return;
            }
        } catch(Exception e) {
            IHUtils.logWarningWithThrowable("IH_ImportConfActivity", "Error importing", e);
        }

        // Reached after a parse failure or a null result; the activity stays open.
        Toast.makeText(this, AppResources.StringRes.confimport_error, Toast.LENGTH_LONG).show();
    }
}
