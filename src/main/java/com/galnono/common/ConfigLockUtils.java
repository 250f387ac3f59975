package com.galnono.common;

/**
 * Older name of AppParameters' configuration lock (isConfigLocked, lockConfig, unlock code).
 */
public class ConfigLockUtils extends AppParameters {
}
