/*
 * Wraps an array of Device entries as a single device-list holder.
 */
package com.galnono.common.connectors.iss;

public class Devices {
    public Device[] devices;
}
