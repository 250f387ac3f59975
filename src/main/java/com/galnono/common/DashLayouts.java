package com.galnono.common;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Preference keys of the connection settings screens whose value is a free string, shown as the
 * preference's summary (BoxPrefsFragment.updateSummary). Password keys are left out on purpose.
 */
public class DashLayouts {
    public static final Collection<String> stringPrefKeys = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "pref_systemname", "vera_thermostep", "netatmo_manualtime",
            "ecodev_groupname", "hue_groupname", "ipx800_groupname", "ipx800v4_groupname", "wizzconso_groupname")));
}
