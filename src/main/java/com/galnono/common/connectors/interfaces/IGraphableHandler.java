/*
 * Returns Long/Double pairs for one graph of a device between two dates; unlike the other handlers
 * here, it does not extend IHConnectorInterface.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.IHDevice;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IGraphableHandler {
    List<Map.Entry<Long, Double>> getGraphableValues(IHDevice dev, int graphid, Date dateStart, Date dateEnd);
}
