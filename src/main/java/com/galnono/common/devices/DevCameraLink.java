/*
 * Camera entry that only carries a link address and the camera icon, with no stream or snapshot
 * handling.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

public class DevCameraLink extends IHDevice {

    private static final String TAG = "IH_DevCameraLink";

    private String mLinkUrl = null;

    public DevCameraLink(IHConnector conn, String id) {
        super(conn, id);
        setType(2);
        this.setStatusUnknown(false);
    }

    /**
     * Stored exactly as given, unlike DevCamera, which normalises its URLs.
     */
    public void setLinkURL(String url) {
        this.mLinkUrl = url;
    }
    public String getLinkURL() {
        return this.mLinkUrl;
    }

    @Override
    public int getDefaultDeviceIcon() {
        // Default icon
        return IHMain.listIcon(mIHm.mCurIcons.DEV_CAMERA.list, 0);
    }

}
