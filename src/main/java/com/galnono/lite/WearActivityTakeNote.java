package com.galnono.lite;

/**
 * Differs only by type: showPanel detects it and uses a 200 ms confirmation timer.
 */
public class WearActivityTakeNote extends MainWearActivity {

    // All the work is done on the parent class
}
