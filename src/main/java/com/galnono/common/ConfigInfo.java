package com.galnono.common;

/**
 * A configuration of the installer cloud (HAPI): its id and its name. Kept as the downloaded and
 * the installed one in the preferences (IHUtils store/get Download/InstalledConf).
 */
public class ConfigInfo {

    private String id;
    private String name;

    public ConfigInfo() {
    }

    public ConfigInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
