/*
 * List row for an electricity device. It shows current power in a fading text switcher, next to an
 * up or down arrow that shows whether power rose or fell since the previous reading.
 * onFinishInflate must wire the text switcher and its factory before setupWidget or updateWidget
 * can set text. setupWidget starts with the arrow hidden and fills in the name and value, and
 * updateWidget repeats this on each change. The details menu adds the time of the last change and
 * the total consumption. Icons can come from a bitmap, an icon-set index or a URL, always on a
 * single image view.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galnono.common.AppResources;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevElectricity;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.LinkedHashMap;

public class WidgetElectricityList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

    TextSwitcher ts = null;

    public WidgetElectricityList(Context context) {
        super(context);
    }

    public WidgetElectricityList(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        ts = (TextSwitcher)findViewById(AppResources.IdRes.elec_value);
        // The factory has to be set before any setText call, because the switcher builds its two
        // alternating text views through makeView.
        ts.setFactory(this);
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

        ts.setInAnimation(fadeIn);
        ts.setOutAnimation(fadeOut);

        // The icon switcher holds the down and up arrows. The fade animations make the switch
        // between them visible.
        ViewSwitcher vs = (ViewSwitcher)findViewById(AppResources.IdRes.iconswitcher);
        vs.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        vs.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
    }

    @Override
    public void updateWidget() {
        DevElectricity cDev = (DevElectricity) mDevice;
        Double toValue = cDev.getCurPower();
        Double prevValue = cDev.getPrevPower();
        ViewSwitcher vs = (ViewSwitcher)findViewById(AppResources.IdRes.iconswitcher);

        // Without both a current and a previous reading the arrow is left as it was.
        if (vs != null && toValue != null && prevValue != null) {
            ImageView iconDown = (ImageView) findViewById(AppResources.IdRes.icon_down);
            // The arrow follows the last change. For example, it shows the down arrow, and power
            // goes from 800 to 950, so showNext switches to the other arrow. When power is
            // unchanged the arrow is hidden, and otherwise it stays but is made visible.
            if (vs.getCurrentView() == iconDown && toValue > prevValue) {
                vs.setVisibility(View.VISIBLE);
                vs.showNext();
            }
            else if (vs.getCurrentView() != iconDown && toValue < prevValue) {
                vs.setVisibility(View.VISIBLE);
                vs.showPrevious();
            } else if (toValue.equals(prevValue)) {
                vs.setVisibility(View.INVISIBLE);
            } else {
                vs.setVisibility(View.VISIBLE);
            }
        }
        if (toValue == null) {
            // N/A
            this.ts.setText("N/A");
        }
        else {
            // setText fades to the other child of the text switcher, so each update animates. The
            // value shows only its integer part.
            this.ts.setText(
                    String.valueOf(toValue.intValue())
                            + " " + cDev.getUnit(3).getValue());
        }
        updateUIElements();
        handleUnknownStatus();
    }

    @Override
    public void setupWidget(){
        DevElectricity dElec = (DevElectricity) mDevice;
        TextView devName = (TextView)findViewById(AppResources.IdRes.device_name);
        devName.setText(mDevice.getName());
        Double toValue = dElec.getCurPower();
        ViewSwitcher vs = (ViewSwitcher)findViewById(AppResources.IdRes.iconswitcher);
        // The arrow starts hidden, so it appears only once updateWidget sees a rise or a fall.
        vs.setVisibility(View.INVISIBLE);
        updateWidget();
        if (toValue == null) {
            // The displayed child is written directly, without another switch, so it matches the
            // current reading even if no animation has run.
            TextView v = (TextView) this.ts.getCurrentView();
            v.setText("N/A");
        }
        else {
            TextView v = (TextView) this.ts.getCurrentView();
            v.setText(
                    String.valueOf(toValue.intValue())
                            + " " + dElec.getUnit(3).getValue());
        }
        handleUnknownStatus();
    }

    @Override
    public View makeView() {
        TextView t = new TextView(getContext());
        // Full-height, vertically centred views keep the text aligned with the icon as the two
        // children swap.
        t.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return t;
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        LinkedHashMap<String, String> details = super.getCustomDetails();
        Date lastChange = mDevice.getLastChanged();
        Resources r = getResources();
        String unknown = r.getString(AppResources.StringRes.unknown);
        if (lastChange != null) {
            // The last change shows as relative time, for example "5 min. ago", with second-level
            // resolution for up to one day.
            String lastChangedStr = String.valueOf(
                    DateUtils.getRelativeDateTimeString(
                            getContext(),
                            lastChange.getTime(),
                            DateUtils.SECOND_IN_MILLIS,
                            DateUtils.DAY_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE));
            details.put(getResources().getString(
                            AppResources.StringRes.menu_lastchange),
                            lastChangedStr);
        }

        unknown = r.getString(AppResources.StringRes.unknown);
        Double tValue = ((DevElectricity)mDevice).getConsoTotal();
        if (tValue != null) {
            // Unlike the dashboard tile, the total here is shown with its fraction and the
            // device's unit.
            String txt = (tValue + " " + ((DevElectricity) mDevice).getUnit(12).getValue());
            details.put(getResources().getString(AppResources.StringRes.menu_powertotal), txt);
        }
        return details;
    }

    @Override
    public void changeIcons(Bitmap newImg, int idx) {
        // Only index 0 applies, because the row has a single icon view.
        if (idx==0) {
            ImageView v = (ImageView) findViewById(AppResources.IdRes.device_icon);
            v.setImageBitmap(newImg);
        }
    }

    @Override
    public void changeIcons(int newIconRes) {
        ImageView i = (ImageView) findViewById(AppResources.IdRes.device_icon);
        i.setImageResource(IHMain.listIcon(newIconRes, 0));
    }

    @Override
    public void changeIcons(String imageUrl) {

        ImageView i = (ImageView) findViewById(AppResources.IdRes.device_icon);
        Picasso.with(getContext())
                .load(imageUrl)
                .resize(0, computeHeight())
                .into(i);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_ELEC.list;
    }
}
