package com.galnono.common.common;

/**
 * One user action (scene, group of commands...) run by ActionLauncher off the UI thread.
 */
public interface Task {
    /** Does the work; true when it succeeded. */
    boolean runTask();
}
