/*
 * Groups room and device arrays with a jsonContent string in one holder.
 */
package com.galnono.common.connectors.iss;

public class Definitions {
    public Room[] rooms;
    public Device[] devices;
    public String jsonContent;
}
