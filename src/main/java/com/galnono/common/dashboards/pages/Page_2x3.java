/*
 * Defines a six-place dashboard page: constants describe its layout, text and flags, onCreateView
 * inflates that layout, and isPlaceBlocked checks names against a fixed list.
 */
package com.galnono.common.dashboards.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnono.common.AppResources;
import com.galnono.common.dashboards.DashPage;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Page_2x3 extends DashPage {

    public static final int PAGE_LAYOUTRESOURCE = AppResources.LayoutRes.dash_2x3;
    public static final int PAGE_DESCRESOURCE = AppResources.StringRes.dash_2x3_desc;
    public static final int PAGE_NUMPLACES = 6;
    public static final boolean PAGE_IFE = true;
    /**
     * Built once during class initialization; the list is read-only, so adding or removing names
     * throws UnsupportedOperationException.
     */
    public static final List<String> PAGE_BLOCKEDPLACES = createBlockedPlaces();

    private static List<String> createBlockedPlaces() {
        List<String> list = new LinkedList<String>();

        list.add("widget_2");
        list.add("widget_5");

        return Collections.unmodifiableList(list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(PAGE_LAYOUTRESOURCE, null);
    }

    @Override
    public boolean isPlaceBlocked(String placeName) {
        return PAGE_BLOCKEDPLACES.contains(placeName);
    }
}
