/*
 * Gathers one full listing of controllers, panels, rooms, users, utilisations, peripherals and
 * widgets, together with login, IP, rights and subscription details and jsonContent. Panels and
 * widgets share panel_id fields, and peripherals and widgets share controller_module_id fields.
 */
package com.galnono.common.connectors.eedomus;

import java.util.List;

// Class
// ================================================================================================
@SuppressWarnings("UnusedDeclaration")
public class PanelListResponse {
    // Properties
    // ----------------------------------------
    public List<EedomusController> controllers;
    public int group_id;
    public int is_connected;
    public List<EedomusUser> linked_user;
    public int mobile_last_panel_id;
    public String now_time;
    public int portal_last_panel_id;
    public int portal_mode_id;
    public List<EedomusPanel> panels;

    public List<EedomusRoom> rooms;
    public List<EedomusUser> users;
    public List<EedomusUtilisation> utilisations;

    public List<EedomusPeriph> periphs;
    public List<EedomusWidget> widgets;

    public String user_login;
    public String ip;
    public int subscription_status_id;
    public List<Integer> rights;
    public int is_expert;

    public String jsonContent;
}
