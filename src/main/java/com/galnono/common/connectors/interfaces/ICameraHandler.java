/*
 * Connector capability for cameras: it reports whether streaming and snapshots are supported,
 * gives a URL string, and builds the snapshot HttpGet with its header map.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevCamera;

import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;

public interface ICameraHandler extends IHConnectorInterface {
    boolean getCameraStreamCapability(DevCamera cam);
    boolean getCameraSnapshotCapability(DevCamera cam);
    String getCameraURL(DevCamera cam);
    HttpGet getCameraSnapshotURL(DevCamera cam);
    HashMap<String,String> getCameraSnapshotHeaders(DevCamera cam);
}
