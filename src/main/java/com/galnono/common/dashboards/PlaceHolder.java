/*
 * Draws an empty widget slot on a dashboard page; all setup happens in the XML constructor. That
 * constructor tags the view "spacer", makes it fill its parent and inflates a card. It styles the
 * card plainly in demo mode or the layout editor, and with the current theme's background and
 * shadow otherwise. A click, unless configuration is locked, opens AddDashWidgetDialog for the
 * slot key stored on the parent's tag.
 */
package com.galnono.common.dashboards;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.galnono.common.ConfigLock;
import com.galnono.common.R;
import com.galnono.common.Utils;
import com.galnono.common.activities.DashboardActivity;

public class PlaceHolder extends FrameLayout {

    private DashboardActivity activity;
    private boolean demoMode = false;

    public PlaceHolder(Context context) {
        super(context);
    }

    public PlaceHolder(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Outside the layout editor the context must be a DashboardActivity. In the editor,
        // activity stays null, and the checks below use isInEditMode to avoid touching it.
        if (!isInEditMode()) {
            activity = (DashboardActivity) context;
            // Demo mode is read once here, and all styling below is applied in this constructor,
            // so a later setDemoMode call does not restyle the card.
            setDemoMode(activity.pendingUpdate);
        }

        // Tagged as spacer placeholder
        setTag("spacer");
        // -1 is MATCH_PARENT for both width and height.
        setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        LayoutInflater inflater = LayoutInflater.from(context);
        View inflated = inflater.inflate(R.layout.placeholder_dash_widget, null);
        addView(inflated);

        // Update background and shadow
        View cv = inflated.findViewById(R.id.dashwidget_bg);
        int padding = (int) Utils.dpToPx(getContext(), 5);
        if (demoMode || isInEditMode()) {
            cv.setBackgroundResource(R.drawable.round_border);
        } else {
            // A resource id of 0 or less means the theme has no card drawable, so plain white is
            // used.
            int resource = activity.mIHm.mCurTheme.getCardBackgroundResource(activity.isEditMode());
            if (resource > 0) {
                cv.setBackgroundResource(resource);
            } else {
                cv.setBackgroundColor(Color.WHITE);
            }
        }
        cv.setPadding(padding, padding, padding, padding);
        // The shadow shows only when neither demo mode nor the layout editor is active and the
        // theme has a card shadow.
        inflated.findViewById(R.id.card_shadow_layout).setVisibility(
                (!demoMode && !isInEditMode() && activity.mIHm.mCurTheme.hasCardShadow()) ?
                        View.VISIBLE : View.GONE);

        // Open dashboardwidget chooser upon click
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ConfigLock.isConfigLocked(activity)) {
                    return;
                }

                // The slot key lives on the parent container's tag, which must be a String for
                // this cast.
                String key = (String) ((View) v.getParent()).getTag();
                Utils.logDebug("IH_PlaceHolder", "Clicked on dashboard placeholder " + key);

                AddDashWidgetDialog dwcd = new AddDashWidgetDialog(activity, key);
                dwcd.show();
            }
        });
    }

    public PlaceHolder(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    public void setDemoMode(boolean newValue) {
        this.demoMode = newValue;
    }
}
