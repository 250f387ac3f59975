/*
 * Builds a task intent that carries a task name and a numbered list of actions. Each action is a
 * bundle under "action1", "action2" and so on, holding an int code and at most ten arguments keyed
 * "arg:1", "arg:2" and so on. Arguments attach to the most recently added action, and every adder
 * returns this so calls can be chained. Each instance gets a random "id:" data URI.
 */
package com.galnono.common.api;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Random;

@SuppressLint("ParcelCreator")
public class TaskerIntent extends Intent {
    private static Random random = new Random();
    private int actionIndex = 0;
    private int argCount;

    private String newRandomId () {
        return Long.toString (random.nextLong ());
    }

    private void assignDataId () {
        setData (Uri.parse ("id:" + newRandomId ()));
    }

    private Bundle currentActionBundle () {
        Bundle bundle = null;
        // After addAction, argCount is 1; ten arguments raise it to 11, so an eleventh is refused
        // here and dropped.
        if (argCount > 10)
            Log.e ("TaskerIntent", "maximum number of arguments exceeded (10)");
        else {
            String arrayKey = "action" + Integer.toString (actionIndex);
            // Before any addAction, actionIndex is 0 and "action0" does not exist, so the argument
            // is dropped.
            if (hasExtra (arrayKey))
                bundle = getBundleExtra (arrayKey);
            else
                Log.e ("TaskerIntent", "no actions added yet");
        }
        return bundle;
    }

    private void setTaskName (String name) {
        putExtra ("version_number", "1.1");

        putExtra ("task_name", name);
    }

    public TaskerIntent (String taskName) {
        super ("net.dinglisch.android.tasker.ACTION_TASK");

        assignDataId ();
        setTaskName (taskName);
    }

    public TaskerIntent () {
        super ("net.dinglisch.android.tasker.ACTION_TASK");
        assignDataId ();
        setTaskName (newRandomId ());
    }

    public TaskerIntent addAction (int code) {
        // The pre-increment makes action numbering start at 1.
        ++actionIndex;
        argCount = 1;

        Bundle b = new Bundle ();
        b.putInt ("action", code);
        putExtra ("action" + Integer.toString (actionIndex), b);
        return this;
    }

    public TaskerIntent addStringArg (String arg) {
        Bundle b = currentActionBundle ();
        if (b != null)
            b.putString ("arg:" + Integer.toString (argCount++), arg);
        return this;
    }

    public TaskerIntent addBooleanArg (boolean arg) {
        Bundle b = currentActionBundle ();
        if (b != null)
            b.putBoolean ("arg:" + Integer.toString (argCount++), arg);
        return this;
    }
}
