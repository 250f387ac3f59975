package com.galnono.common.connectors.iss;

/**
 * Contains room descriptor.
 */
public class Room {
    /**
     * Room identifier and display name, both plain strings.
     */
    public String id;
    public String name;
}
