package com.galnono.common.widgets;

/**
 * Common to list widgets (IHWidget) and dashboard widgets (IHDashWidget).
 */
public interface IBaseWidget {
    void setupWidget();

    void updateWidget();
}
