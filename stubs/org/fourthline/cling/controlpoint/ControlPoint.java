// Stand-in for Cling's ControlPoint (org.fourthline.cling.controlpoint, not served by any registry).
// This stand-in has no network stack: a search reaches no device and none is ever reported.
package org.fourthline.cling.controlpoint;

public class ControlPoint {

    public void search() {
    }
}
