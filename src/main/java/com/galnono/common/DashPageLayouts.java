package com.galnono.common;

import com.galnono.common.dashboards.pages.Page_1x1;
import com.galnono.common.dashboards.pages.Page_2x1;
import com.galnono.common.dashboards.pages.Page_2x2;
import com.galnono.common.dashboards.pages.Page_2x3;
import com.galnono.common.dashboards.pages.Page_2x4;
import com.galnono.common.dashboards.pages.Page_3x1;
import com.galnono.common.dashboards.pages.Page_4x3;
import com.galnono.common.dashboards.pages.Page_5x4;
import com.galnono.common.dashboards.pages.Page_6x5;
import com.galnono.common.dashboards.pages.Page_Type1;
import com.galnono.common.dashboards.pages.Page_Type2;
import com.galnono.common.dashboards.pages.Page_Type3;
import com.galnono.common.dashboards.pages.Page_Type4;
import com.galnono.common.dashboards.pages.Page_Type5;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The dashboard page layouts a page can take, in the order the layout choosers list them. Each
 * class declares PAGE_LAYOUTRESOURCE, PAGE_DESCRESOURCE, PAGE_NUMPLACES and PAGE_IFE.
 */
public class DashPageLayouts {
    public static final List<Class<?>> layouts = Collections.unmodifiableList(Arrays.<Class<?>>asList(
            Page_1x1.class, Page_2x1.class, Page_3x1.class, Page_2x2.class, Page_2x3.class,
            Page_2x4.class, Page_4x3.class, Page_5x4.class, Page_6x5.class,
            Page_Type1.class, Page_Type2.class, Page_Type3.class, Page_Type4.class, Page_Type5.class));
}
