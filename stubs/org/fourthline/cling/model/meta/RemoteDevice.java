// Stand-in for Cling's RemoteDevice (org.fourthline.cling.model.meta, not served by any registry): a
// device found on the network.
package org.fourthline.cling.model.meta;

public class RemoteDevice extends Device {

    public RemoteDevice(RemoteDeviceIdentity identity, String type, DeviceDetails details) {
        super(identity, type, details);
    }
}
