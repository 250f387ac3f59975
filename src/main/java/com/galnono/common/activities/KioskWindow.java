/*
 * Gives callers an activity's captured decor view and kiosk flag.
 */
package com.galnono.common.activities;

import android.view.View;

public interface KioskWindow {
    View getDecorView();
    boolean isKioskMode();
}
