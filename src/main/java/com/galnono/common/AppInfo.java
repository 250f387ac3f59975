package com.galnono.common;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.Html;

/**
 * What the app tells about itself on the about screen: its version and the changelog dialog.
 */
public class AppInfo {

    private final Context context;

    public AppInfo(Context c) {
        this.context = c;
    }

    public String getVersion() {
        return IHUtils.getVersionName(context);
    }

    public Dialog getChangeLogDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.app_name) + " " + getVersion());
        builder.setMessage(Html.fromHtml(context.getString(R.string.changelog)));
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
