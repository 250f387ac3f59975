/*
 * Async task base whose launch runs the task on the executor held by IHMain's instance, or on
 * AsyncTask's shared thread pool when that is null.
 */
package com.galnono.common.common;

import android.os.AsyncTask;

import com.galnono.common.IHUtils;
import com.galnono.common.devices.interfaces.IDeviceActionFeedback;

import java.util.concurrent.ThreadPoolExecutor;

@SuppressWarnings("NullableProblems")
public abstract class IHAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected IDeviceActionFeedback callback;
    private static final String TAG = "IHAsyncTask";

    @SuppressWarnings({"UnusedDeclaration", "SameParameterValue", "unchecked"})
    public AsyncTask<Params, Progress, Result> launch(Params ... params) {
        AsyncTask<Params, Progress, Result> res;
        ThreadPoolExecutor customExec = IHMain.getInstance().mIhExecutor;
        if (customExec == null) {
            IHUtils.logDebug(TAG, "Executing task on standard executor...");
            // executeOnExecutor lets tasks run in parallel on the chosen pool rather than through
            // the serial default of plain execute.
            res = executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
        else {
            IHUtils.logDebug(TAG, "Executing task on custom executor...");
            res = executeOnExecutor(customExec, params);
        }
        return res;
    }

}
