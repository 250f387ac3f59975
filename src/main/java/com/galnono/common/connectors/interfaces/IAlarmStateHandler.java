/*
 * Connector capability to set an alarm state's status from a CustomAction and a string parameter,
 * returning a boolean.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.CustomAction;
import com.galnono.common.devices.DevAlarmState;

public interface IAlarmStateHandler extends IHConnectorInterface {
    boolean setAlarmStateStatus(DevAlarmState alarmState, CustomAction action, String param);
}
