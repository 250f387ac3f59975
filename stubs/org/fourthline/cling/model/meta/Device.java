// Stand-in for Cling's Device (org.fourthline.cling.model.meta, not served by any registry): a UPnP
// device with its identity, device type and description.
package org.fourthline.cling.model.meta;

public abstract class Device {

    private final DeviceIdentity identity;
    private final String type;
    private final DeviceDetails details;

    protected Device(DeviceIdentity identity, String type, DeviceDetails details) {
        this.identity = identity;
        this.type = type;
        this.details = details;
    }

    public DeviceIdentity getIdentity() {
        return identity;
    }

    /**
     * @return the device type, e.g. "urn:schemas-upnp-org:device:ZonePlayer:1"
     */
    public String getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }
}
