/*
 * Shows a Karotz device as a list row with its name and a "say" button that opens a dialog for
 * sending text to the device. setupWidget fills in the name, refreshes the row, then wires the
 * button. Each click builds a new dialog whose free-text field and predefined-phrase spinner are
 * hidden according to what the device supports, and OK passes the field's text to sayFromUI. The
 * changeIcons overloads put a bitmap, a resource or a downloaded image into the single device icon
 * view.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppResources;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevKarotz;
import com.squareup.picasso.Picasso;

/**
 * Widget for Karotz devices.
 */
public class WidgetKarotzList extends IHWidget
{
    /**
     * The context given to the constructor, kept so the click handler can later inflate the dialog
     * layout and build the spinner adapter.
     */
    private Context context;

    public WidgetKarotzList(Context context)
    {
        super(context);
        this.context = context;
    }

    public WidgetKarotzList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Delegates to updateUIElements only; this row keeps no lock-style status of its own to
     * refresh.
     */
    @Override
    public void updateWidget()
    {
        updateUIElements();
    }

    @Override
    public void setupWidget()
    {
        ((TextView) this.findViewById(AppResources.IdRes.device_name)).setText(this.mDevice.getName());
        this.updateWidget();

        Button sayButton = (Button)this.findViewById(AppResources.IdRes.sayButton);
        sayButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
                // The dialog is rebuilt on every click, so the text field, the spinner and the
                // feature checks reflect the device at click time rather than at setup time.
                final DevKarotz karotz = (DevKarotz)mDevice;
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The builder is given the detailed activity held by the device connector's
                // IHMain, because an alert dialog needs an activity window rather than a plain
                // context.
                AlertDialog.Builder dialogKarotz = new AlertDialog.Builder(mDevice.getConnector().getIHMain().mDetailedHAActivity);
                dialogKarotz.setTitle(AppResources.StringRes.karotz_saydialog_title);
                dialogKarotz.setMessage(AppResources.StringRes.karotz_saydialog_message);

                View dialogView = inflater.inflate(AppResources.LayoutRes.karotz_say_dialogcontent, null);
                final EditText inputt = (EditText) dialogView.findViewById(AppResources.IdRes.karotz_edittext);
                Spinner spinner = (Spinner) dialogView.findViewById(AppResources.IdRes.karotz_spinner);

                // When free text is not supported, the field gets a key listener that accepts no
                // characters and reports TYPE_NULL input, and is then hidden. It still exists so
                // that spinner selections can write the chosen phrase into it for the OK handler
                // to read.
                if (!karotz.canSayFreeText()) 
                {
                    inputt.setKeyListener(new NumberKeyListener() 
                    {
                        @Override
                        public int getInputType() 
                        {
                            return InputType.TYPE_NULL;
                        }

                        @Override
                        protected char[] getAcceptedChars() 
                        {
                            return new char [] {};
                        }
                    });
                    inputt.setVisibility(View.GONE);
                }

                // When there are no predefined phrases the spinner is hidden, but the adapter and
                // listener below are still attached.
                if (karotz.getPredefinedText().size() <= 0) { spinner.setVisibility(View.GONE); }

                //Predefined values spinner
                spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, karotz.getPredefinedText()));
                // Selecting a phrase copies it into the text field, which is what OK actually
                // sends. The position indexes the same list given to the adapter, and any failure
                // in the lookup is printed and ignored.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
                {
                    @Override
                    public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) 
                    {
                        try 
                        {
                            inputt.setText(karotz.getPredefinedText().get(position));
                        } 
                        catch (Exception e) { e.printStackTrace(); }
                    }

                    // With nothing selected the field is cleared, so OK would send an empty
                    // string.
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) 
                    {
                        inputt.setText("");
                    }
                });

                dialogKarotz.setView(dialogView);
                dialogKarotz.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        // Sends whatever the field holds when OK is pressed, whether typed or
                        // copied from the spinner, then shows a confirmation toast.
                        karotz.sayFromUI(inputt.getText().toString());
                        Toast.makeText(getContext(), getContext().getString(AppResources.StringRes.toast_karotzsay), Toast.LENGTH_SHORT).show();
                    }
                });

                dialogKarotz.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        dialog.dismiss();
                    }
                });

                // A failure to display the dialog only prints the stack trace and does not
                // propagate out of the click handler.
                try 
                {
                    dialogKarotz.show();
                } 
                catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * Only state 0 is applied; other states are ignored because this row has a single icon view.
     */
    @Override
    public void changeIcons(Bitmap icon, int state) 
    {
        if (state == 0)
        {
            ImageView i = (ImageView)this.findViewById(AppResources.IdRes.device_icon);
            i.setImageBitmap(icon);
        }
    }

    @Override
    public void changeIcons(int resId) 
    {
        ImageView iv = (ImageView)this.findViewById(AppResources.IdRes.device_icon);
        // listIcon with index 0 picks the variant of the icon set that goes into the single icon
        // view.
        iv.setImageResource(IHMain.listIcon(resId, 0));
    }

    @Override
    public void changeIcons(String url) 
    {
        ImageView iv = (ImageView)this.findViewById(AppResources.IdRes.device_icon);
        // A target width of 0 with the computed height makes Picasso scale the image to the row
        // height while keeping its aspect ratio.
        Picasso.with(getContext()).load(url).resize(0,this.computeHeight()).into(iv);
    }

    @Override
    protected int getDefaultIconIdx() 
    {
        // Index into the current icon set, used when no custom icon is chosen.
        return mIHm.mCurIcons.DEV_KAROTZ.list;
    }
}
