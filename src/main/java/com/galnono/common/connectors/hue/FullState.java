/*
 * Holds lights and scenes in maps keyed by string id, plus jsonContent.
 */
package com.galnono.common.connectors.hue;

import java.util.Map;

public class FullState {
    public Map<String, HUELight> lights;
    public Map<String, HUEScene> scenes;

    public String jsonContent;
}
