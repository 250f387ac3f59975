package com.galnono.common.widgets;

/**
 * An action a dashboard widget runs once any confirmation or PIN check has passed
 * (IHDashWidget.askConfirmationIfNeeded). cancelAction runs when the user declines.
 */
public interface IDashAction {
    void performAction();

    void cancelAction();
}
