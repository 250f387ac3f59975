// Stand-in for Cling's AndroidUpnpService (org.fourthline.cling.android, not served by any registry):
// what a client bound to AndroidUpnpServiceImpl gets.
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}
