package com.galnono.common;

import android.content.Context;

/**
 * Older name of IHUtils: the same helpers (all inherited), plus the few names only the older
 * callers use, each pointing at the IHUtils member it stands for.
 */
public class Utils extends IHUtils {

    /** The configuration is managed by the installer: the managed build. */
    public static boolean isManagedConfig(Context c) {
        return isManagedBuild(c);
    }

    /** The kind of a system from its id, e.g. "HC" for "HC_1234". */
    public static String connectorTypeFromId(String systemId) {
        return getConnectorCode(systemId);
    }
}
