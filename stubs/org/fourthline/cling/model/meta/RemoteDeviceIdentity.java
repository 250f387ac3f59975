// Stand-in for Cling's RemoteDeviceIdentity (org.fourthline.cling.model.meta, not served by any
// registry): the identity of a network device, with the URL of its description.
package org.fourthline.cling.model.meta;

import java.net.URL;

public class RemoteDeviceIdentity extends DeviceIdentity {

    private final URL descriptorURL;

    public RemoteDeviceIdentity(String udn, URL descriptorURL) {
        super(udn);
        this.descriptorURL = descriptorURL;
    }

    public URL getDescriptorURL() {
        return descriptorURL;
    }
}
