// Stand-in for Cling's DeviceIdentity (org.fourthline.cling.model.meta, not served by any registry).
package org.fourthline.cling.model.meta;

public class DeviceIdentity {

    private final String udn;

    public DeviceIdentity(String udn) {
        this.udn = udn;
    }

    /**
     * @return the unique device name, e.g. "uuid:..."
     */
    public String getUdn() {
        return udn;
    }
}
