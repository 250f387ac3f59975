// Stand-in for Cling's DeviceDetails (org.fourthline.cling.model.meta, not served by any registry):
// what a device's description says about it.
package org.fourthline.cling.model.meta;

import java.net.URL;

/**
 * Holds only the base URL, friendly name, manufacturer and model, while Cling's DeviceDetails also
 * carries a serial number, UPC and presentation URI.
 */
public class DeviceDetails {

    private final URL baseURL;
    private final String friendlyName;
    private final ManufacturerDetails manufacturerDetails;
    private final ModelDetails modelDetails;

    public DeviceDetails(URL baseURL, String friendlyName, ManufacturerDetails manufacturerDetails, ModelDetails modelDetails) {
        this.baseURL = baseURL;
        this.friendlyName = friendlyName;
        this.manufacturerDetails = manufacturerDetails;
        this.modelDetails = modelDetails;
    }

    public URL getBaseURL() {
        return baseURL;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public ManufacturerDetails getManufacturerDetails() {
        return manufacturerDetails;
    }

    public ModelDetails getModelDetails() {
        return modelDetails;
    }
}
