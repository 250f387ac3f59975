// Stand-in for Cling's LocalDevice (org.fourthline.cling.model.meta, not served by any registry): a
// device served by this program.
package org.fourthline.cling.model.meta;

public class LocalDevice extends Device {

    public LocalDevice(DeviceIdentity identity, String type, DeviceDetails details) {
        super(identity, type, details);
    }
}
