package com.galnono.common.common;

import com.galnono.common.IHUtils;

/**
 * Runs an action in the background on the app's executor (IHAsyncTask.launch), so the UI thread
 * never waits on a box. Either subclass it with doInBackground, or hand a Task to launchAction.
 */
public abstract class ActionLauncher extends IHAsyncTask<Void, Void, Boolean> {
    private static final String TAG = "IH_ActionLauncher";

    /** Runs the task's runTask() in the background. */
    public static void launchAction(final Task task) {
        if (task == null)
            return;
        new ActionLauncher() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return task.runTask();
                } catch (Exception e) {
                    IHUtils.logErrorWithThrowable(TAG, "Action failed", e);
                    return false;
                }
            }
        }.launch();
    }
}
