package com.galnono.common.widgets;

/**
 * Interface for widgets that can be configured.
 */
public interface IWidgetConfigurable {
    /**
     * Display the configuration for the widget.
     */
    void configure();
}
