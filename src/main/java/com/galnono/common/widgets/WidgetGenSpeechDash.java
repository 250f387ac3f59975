/*
 * A dashboard widget whose tap opens the voice recognition introduction. When demo mode is off,
 * setupWidget registers a click listener; once askConfirmationIfNeeded approves, it records the
 * widget action and calls VoiceRecoManager.showVoiceIntro with the hosting activity. In demo mode,
 * onAttachedToWindow disables the button instead. The icon and action-text overrides load an image
 * through the shared downloader or set the button label.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.R;
import com.galnono.common.VoiceRecoManager;
import com.galnono.common.common.IHMain;

public class WidgetGenSpeechDash extends IHDashGenericWidget implements ICustomizableActionText, ICustomizableIcon {
    // ID of the layout resource associated with this widget
    public static int WIDGET_LAYOUTRESOURCE = R.layout.widget_gen_speech_dash;
    public static int WIDGET_DESCRIPTION = R.string.widget_gen_speech_dash_desc;

    /**
     * Makes the attach and detach bodies run only once per attach/detach pair.
     */
    private boolean mAttached = false;

    public WidgetGenSpeechDash(Context context) {
        this(context, null);
    }

    public WidgetGenSpeechDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        if (!isDemoMode()) {
            this.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    askConfirmationIfNeeded(new IDashAction() {
                        public void performAction() {
                            // Tracking happens inside performAction, so a cancelled confirmation
                            // records no action.
                            trackWidgetAction();
                            VoiceRecoManager.showVoiceIntro(activity);
                        }
                        public void cancelAction() {
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mAttached) {
            mAttached = true;

            if (isDemoMode()) {
                // In demo mode the button is made unclickable and disabled, and no click listener
                // was set in setupWidget.
                TextView bLaunch = findViewById(R.id.button);
                bLaunch.setClickable(false);
                bLaunch.setEnabled(false);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(mAttached) {
            mAttached = false;
            // Nothing to unbind
        }
    }

    @Override
    public void updateWidget() {
    }

    @Override
    public void changeIcons(Uri icon, int parent) {
        // Returns early when the icon and parent match the current values, avoiding a reload.
        if (iconUnChanged(icon, parent)) return;
        ImageView iconBtn = findViewById(R.id.icon);
        // URI icons are loaded only when parent is 0.
        if (iconBtn != null && parent == 0) {
            mIHm.getDashIconsPicassoDownloader().load(icon).noFade().into(iconBtn);
        }
    }

    @Override
    public void changeIcons(int icon) {
        if (iconUnChanged(icon)) return;
        ImageView iconBtn = findViewById(R.id.icon);
        if (iconBtn != null)
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(icon, 0)).noFade().into(iconBtn);
    }

    @Override
    public void changeIconDefault() {
        // The default icon comes from the current icon set's GEN_SPEECH entry.
        changeIcons(mIHm.mCurIcons.GEN_SPEECH.dash);
    }

    @Override
    public void changeActionText(String text) {
        TextView bLaunch = findViewById(R.id.button);
        // A null text, or a missing button, leaves the label unchanged.
        if (bLaunch != null && text != null) {
            bLaunch.setText(text);
        }
    }

    @Override
    public void changeActionTextDefault() {
        changeActionText(activity.getString(R.string.menu_speech));
    }

    @Override
    public boolean isActionWidget() {
        // Returns true so the widget is reported as one that performs an action.
        return true;
    }
}
