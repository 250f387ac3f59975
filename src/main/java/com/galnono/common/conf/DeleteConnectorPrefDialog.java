/*
 * A preference that shows a confirmation dialog and, on the positive button, deletes the system
 * named by systemId. It then records the deletion for analytics, reloads IHMain and backs out of
 * parentActivity if one was set. The caller assigns systemId and parentActivity through their
 * public fields.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.persist.AnalyticsTracker;

@SuppressWarnings("unused")
public class DeleteConnectorPrefDialog extends DialogPreference {

    private IHMain ihMain;
    public Activity parentActivity = null;
    public String systemId;

    protected Context context;

    public DeleteConnectorPrefDialog(Context _context, AttributeSet _attrs) {
        super(_context, _attrs);
        context = _context;
        ihMain = ((IHApplication) context.getApplicationContext()).getIHMain();

        setDialogMessage(context.getString(AppResources.StringRes.msg_confirmredeletesystem));
    }

    public DeleteConnectorPrefDialog(Context _context) {
        this(_context, null);
    }

    /**
     * Called for every dialog button, but only BUTTON_POSITIVE acts. Deletion, tracking and reload
     * run in that order before the screen is left.
     */
    public void onClick(DialogInterface _dialog, int _which) {
        super.onClick(_dialog, _which);

        if(_which == DialogInterface.BUTTON_POSITIVE) {
            ihMain.deleteSystem(systemId);
            AnalyticsTracker.getInstance().trackConnectorDeletion(IHUtils.getConnectorCode(systemId));
            ihMain.performIHMainReload();
            if (parentActivity != null) {
                parentActivity.onBackPressed();
            }
        }
    }
}
