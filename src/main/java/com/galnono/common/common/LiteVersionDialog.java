/*
 * AlertDialog telling the user a Lite limit was reached, with the message chosen by the caller
 * through a string resource id. Cancel closes it; the buy button opens the unlocker's store page
 * through a market link and then dismisses the dialog.
 */
package com.galnono.common.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galnono.common.R;
import com.galnono.common.Utils;

/**
 * Dialog shown when a limit of the Lite version is reached, offering to buy the unlocker.
 */
public class LiteVersionDialog extends AlertDialog
{
    /**
     * A string resource id, resolved in onCreate; it must name an existing string or getString
     * throws.
     */
    private int messageResId;

    public LiteVersionDialog(Context context, int messageResId)
    {
        super(context);
        this.messageResId = messageResId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setCancelable(true);
        setTitle(R.string.litelimit_title);
        setIcon(R.drawable.ic_block_black_48dp);

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.dialog_liteversion, null);

        // 16 dp turned into pixels, used as left and right padding only.
        int pad = (int) Utils.dpToPxByDensity(16.0f, getContext());
        setView(view, pad, 0, pad, 0);

        final TextView textView = (TextView) view.findViewById(R.id.textView);
        textView.setText(getContext().getString(messageResId));

        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        setButton(BUTTON_POSITIVE, getContext().getString(R.string.buy_unlocker), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse("market://details?id=com.example.lite.unlockerpro"));
                // Without an app that handles market links this throws ActivityNotFoundException;
                // it is logged and the dialog is still dismissed.
                try
                {
                    getContext().startActivity(launchIntent);
                }
                catch (ActivityNotFoundException ex)
                {
                    Utils.logErrorWithThrowable("IH_LiteVersionLimitDialog", "Could not start link to play store", ex);
                }

                dialog.dismiss();
            }
        });

        // super.onCreate comes last because AlertDialog builds its layout there from the title,
        // view and buttons set above.
        super.onCreate(savedInstanceState);
    }
}
