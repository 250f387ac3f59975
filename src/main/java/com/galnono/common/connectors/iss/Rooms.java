package com.galnono.common.connectors.iss;

/**
 * Contains the rooms list.
 */
public class Rooms {
    /**
     * Holds a room array; null until assigned.
     */
    public Room[] rooms;
}
