package com.galnono.common.widgets;

import java.util.LinkedHashMap;

/**
 * Gives the extra rows (label to value) a device details dialog shows for a widget.
 */
public interface ICustomDetailsHandler {
    LinkedHashMap<String, String> getCustomDetails();
}
