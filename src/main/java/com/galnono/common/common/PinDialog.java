/*
 * Shows two numeric password fields. On OK, their text is kept in enteredCode only when both
 * entries are non-empty and equal; otherwise a wrong-code toast is shown.
 */
package com.galnono.common.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

/**
 * Defines a new PIN: typed twice. After dismissal enteredCode holds it, or null when the dialog
 * was cancelled or the two entries differ.
 */
public class PinDialog extends BaseDialog {

    /**
     * Only the OK handler sets this, and nothing here clears it, so a reused instance keeps the
     * code from an earlier successful entry.
     */
    public String enteredCode = null;

    private EditText pinEdit;
    private EditText confirmEdit;

    public PinDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setIcon(AppResources.DrawableRes.ic_lock_outline_black_48dp);
        setTitle(R.string.dialog_lockcode_define);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        pinEdit = new EditText(getContext());
        confirmEdit = new EditText(getContext());
        for (EditText e : new EditText[]{pinEdit, confirmEdit}) {
            e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            layout.addView(e);
        }
        int pad = (int) IHUtils.dpToPxByDensity(10, getContext());
        // Adds 10 dp of padding on the left, top and right, and none at the bottom.
        setView(layout, pad, pad, pad, 0);

        setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String code = pinEdit.getText().toString();
                // Two empty fields count as a failure. For example, 1234 and 1234 store 1234,
                // while 1234 and 124 only show the toast.
                if (code.length() > 0 && code.equals(confirmEdit.getText().toString())) {
                    enteredCode = code;
                } else {
                    Toast.makeText(getContext(), R.string.err_wrongcode, Toast.LENGTH_LONG).show();
                }
                // The dialog closes in both cases; the caller tells success from enteredCode being
                // non-null.
                dialog.dismiss();
            }
        });
        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel leaves enteredCode as it was.
                dialog.dismiss();
            }
        });
        super.onCreate(savedInstanceState);
    }
}
