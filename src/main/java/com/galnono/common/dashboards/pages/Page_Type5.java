/*
 * Defines a fourteen-place dashboard page through static layout, description, place-count and flag
 * constants, and builds its view from that layout.
 */
package com.galnono.common.dashboards.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnono.common.AppResources;
import com.galnono.common.dashboards.DashPage;

public class Page_Type5 extends DashPage {

    public static final int PAGE_LAYOUTRESOURCE = AppResources.LayoutRes.dash_type5;
    public static final int PAGE_DESCRESOURCE = AppResources.StringRes.dash_type5_desc;
    public static final int PAGE_NUMPLACES = 14;
    public static final boolean PAGE_IFE = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(PAGE_LAYOUTRESOURCE, null);
    }

}
