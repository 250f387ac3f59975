/*
 * Defines a one-place dashboard page: constants give its layout, description and flags,
 * onCreateView inflates the layout, and isPlaceBlocked treats "widget_1" as blocked.
 */
package com.galnono.common.dashboards.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnono.common.AppResources;
import com.galnono.common.dashboards.DashPage;

public class Page_1x1 extends DashPage {

    public static final int PAGE_LAYOUTRESOURCE = AppResources.LayoutRes.dash_1x1;
    public static final int PAGE_DESCRESOURCE = AppResources.StringRes.dash_1x1_desc;
    public static final int PAGE_NUMPLACES = 1;
    public static final boolean PAGE_IFE = false;
    public static final boolean PAGE_LANDSCAPE = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(PAGE_LAYOUTRESOURCE, null);
    }

    @Override
    public boolean isPlaceBlocked(String placeName) {
        return placeName.equals("widget_1");
    }
}
