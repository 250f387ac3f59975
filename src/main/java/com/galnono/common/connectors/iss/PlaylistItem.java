/*
 * Describes one playlist choice by id, icon, name, duration and subtitle, all strings.
 */
package com.galnono.common.connectors.iss;

/**
 * Contains a playlist choice.
 */
public class PlaylistItem {
    public String id;
    public String icon;
    public String name;
    public String duration;
    public String subtitle;
}
