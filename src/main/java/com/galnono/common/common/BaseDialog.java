package com.galnono.common.common;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.galnono.common.activities.IHDevActivity;

/**
 * Base of the app's dialogs: an AlertDialog kept with the activity that opened it. Subclasses set
 * their icon, title, buttons and view in onCreate before calling super.onCreate.
 */
public class BaseDialog extends AlertDialog {

    /** The opening activity, when it is an IHDevActivity (else null: use getContext()). */
    protected IHDevActivity activity;

    public BaseDialog(Activity activity) {
        super(activity);
        if (activity instanceof IHDevActivity) {
            this.activity = (IHDevActivity) activity;
        }
    }
}
