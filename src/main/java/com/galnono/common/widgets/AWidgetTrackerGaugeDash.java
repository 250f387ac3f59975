/*
 * Dashboard widget base that shows a tracked value as an arc gauge next to a tracker icon.
 * setupWidget runs the parent setup, then adds a grey background track filled to 100 and a second
 * series in the subclass's colour that starts empty. It stores that second series' index for
 * subclasses to drive, then calls updateWidget. Icons load through the shared dashboard Picasso
 * downloader, skipping loads when the icon is unchanged.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.galnono.common.AppResources.IdRes;
import com.galnono.common.common.IHMain;

public abstract class AWidgetTrackerGaugeDash extends IHDashSensorWidget {
	private static final String TAG = "IH_AWidgetTrackerGaugeDash";
	
	protected DecoView gauge = null;
	/**
	 * -1 until setupWidget stores the index that addSeries returns.
	 */
	protected int serieIndex = -1;
	
	public AWidgetTrackerGaugeDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setupWidget() {
		super.setupWidget();
		gauge = (DecoView) findViewById(IdRes.dynamicArcView);

        // Background track
        SeriesItem seriesItem1 = new SeriesItem.Builder(Color.argb(255, 218, 218, 218))
                .setRange(0f, 100f, 100f)
                .setInitialVisibility(true)
                .setLineWidth(15f)
                .build();
        gauge.addSeries(seriesItem1);

        // Starting at 0, the value arc is empty until updateWidget moves it.
        SeriesItem seriesItem2 = new SeriesItem.Builder(getSerieColor())
                .setRange(0f, 100f, 0f)
                .setLineWidth(15f)
                .build();

        serieIndex = gauge.addSeries(seriesItem2);
		
		updateWidget();
	}
	
	
	@Override
	public boolean isActionWidget() {
		return false;
	}
	
	@Override
	public void changeIcons(Uri imgUri, int index) {
		if (! iconUnChanged(imgUri, index)) {
	        ImageView iv = null;

			iv = (ImageView) findViewById(IdRes.tracker_icon);

			// Only index 0 is applied.
			if (iv != null && index == 0) {
                if (imgUri != null) {
                    mIHm.getDashIconsPicassoDownloader()
                            .load(imgUri)
                            .noFade()
                            .into(iv);
                } else {
                    // A null image clears the icon instead of leaving the previous one.
                    iv.setImageDrawable(null);
                }
			}
		}
    }
	
	@Override
	public void changeIcons(int iconIndex) {
		if (! iconUnChanged(iconIndex)) {
			ImageView iv = (ImageView) findViewById(IdRes.tracker_icon);
			
			if (iv != null)
				mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconIndex, 0)).noFade().into(iv);
		}
	}
	
	public abstract int getSerieColor();
}
