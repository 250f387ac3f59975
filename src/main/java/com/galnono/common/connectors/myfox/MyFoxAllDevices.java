/*
 * Gathers one list per device category into a single object, so every device collection can be
 * passed around together. Each list is public and stays null until something assigns it.
 */
package com.galnono.common.connectors.myfox;

import java.util.ArrayList;

/**
 * Common container class for all the arrays of devices.
 */
public class MyFoxAllDevices {

    public ArrayList<MyFoxGate> gates;
    public ArrayList<MyFoxLight> lightsensors;
    public ArrayList<MyFoxOther> othersensors;
    public ArrayList<MyFoxState> statesensors;
    public ArrayList<MyFoxTemperatureSensor> temperaturesensors;
    public ArrayList<MyFoxShutterGroup> sgroups;
    public ArrayList<MyFoxElectricGroup> egroups;
    public ArrayList<MyFoxSocket> sockets;
    public ArrayList<MyFoxHeater> heaters;
    /**
     * Uses the same element type as heaters, so both lists hold heater objects.
     */
    public ArrayList<MyFoxHeater> heatersthermo;
    public ArrayList<MyFoxShutter> shutters;
    public ArrayList<MyFoxScene> scenes;
    public ArrayList<MyFoxCamera> cameras;
}
