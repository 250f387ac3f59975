package com.galnono.common.widgets;

/**
 * A dashboard widget whose action caption the user can change (param "action-text").
 */
public interface ICustomizableActionText {
    void changeActionText(String text);

    void changeActionTextDefault();
}
