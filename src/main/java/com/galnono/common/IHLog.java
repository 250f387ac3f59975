package com.galnono.common;

/**
 * Older name of IHUtils' logging (logDebug, logInfo, logWarning, logError and their
 * WithThrowable forms, all inherited).
 */
public class IHLog extends IHUtils {
}
