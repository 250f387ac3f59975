/*
 * Connector capability to make a DevKarotz device speak a given string.
 */
package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevKarotz;

public interface IKarotzSpeechHandler extends  IHConnectorInterface {
    void karotzSay(DevKarotz dev, String word);
}
