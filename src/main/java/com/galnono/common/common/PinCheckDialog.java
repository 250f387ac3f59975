package com.galnono.common.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

/**
 * Asks for a PIN. Built with a code, the entered PIN must match it; built without one (a device
 * PIN that the box itself checks), the entered PIN is accepted and handed on. The result goes to
 * the PinResultListener (with none, a wrong PIN is told in a toast); an accepted PIN also reaches
 * onPinAccepted.
 */
public class PinCheckDialog extends BaseDialog {

    private final String pinCode;
    private final boolean checkCode;
    private PinResultListener resultListener;
    private EditText pinEdit;

    public PinCheckDialog(Activity activity) {
        super(activity);
        this.pinCode = null;
        this.checkCode = false;
    }

    public PinCheckDialog(Activity activity, String pinCode) {
        super(activity);
        this.pinCode = pinCode;
        this.checkCode = true;
    }

    public void setResultListener(PinResultListener listener) {
        this.resultListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setIcon(AppResources.DrawableRes.ic_lock_outline_black_48dp);
        setTitle(R.string.dialog_lockcode_title);

        pinEdit = new EditText(getContext());
        pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        int pad = (int) IHUtils.dpToPxByDensity(10, getContext());
        setView(pinEdit, pad, pad, pad, 0);

        setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkPin(pinEdit.getText().toString());
                dialog.dismiss();
            }
        });
        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        super.onCreate(savedInstanceState);
    }

    private void checkPin(String entered) {
        boolean accepted = checkCode ? (pinCode != null && pinCode.equals(entered)) : entered.length() > 0;
        if (accepted) {
            onPinAccepted(entered);
        }
        if (resultListener != null) {
            resultListener.onResult(accepted, accepted ? entered : getContext().getString(R.string.err_wrongcode));
        } else if (!accepted) {
            Toast.makeText(getContext(), R.string.err_wrongcode, Toast.LENGTH_LONG).show();
        }
    }

    /** Called with the PIN once it is accepted; subclasses add what it unlocks. */
    protected void onPinAccepted(String pin) {
        IHUtils.logDebug("IH_PinCheckDialog", "PIN accepted");
    }
}
