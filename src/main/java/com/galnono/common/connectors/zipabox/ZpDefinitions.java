/*
 * Collects everything known about one box: raw jsonContent, every attribute's latest value, and
 * string-keyed maps of sensors, lights, meters, scenes, rooms, thermostats and cameras. The three
 * endpoint maps have setters that stamp each endpoint's id from its key before storing the map.
 * Assigning those fields directly skips the stamping and leaves id as it was.
 */
package com.galnono.common.connectors.zipabox;

import java.util.List;
import java.util.Map;

public class ZpDefinitions {
	
	public String jsonContent;

	public List<ZpLastValueNew> allAttributes;
	
	public Map<String, ClusterEndpointRest> sensors;
	public Map<String, ClusterEndpointRest> lights;
	
	public Map<String, ClusterEndpointRest> meters;
	
	public Map<String, SceneRest> scenes;
	public Map<String, RoomRest> rooms;

	public Map<String, ThermostatRest> thermostats;
	
	public Map<String, CameraRest> cameras;

	/**
	 * The map is changed in place and must not be null, or the key loop throws.
	 */
	public void setSensors(Map<String, ClusterEndpointRest> sensors) {
		setClustersId(sensors);
		this.sensors = sensors;
	}
	
	public void setLights(Map<String, ClusterEndpointRest> lights) {
		setClustersId(lights);
		this.lights = lights;
	}

	public void setMeters(Map<String, ClusterEndpointRest> meters) {
		setClustersId(meters);
		this.meters = meters;
	}


	// Each cluster takes its map key as id
	private void setClustersId(Map<String, ClusterEndpointRest> clusters){
		for (String key : clusters.keySet()){
			ClusterEndpointRest cluster = clusters.get(key);
			cluster.id = key;
		}
	}
	
	
}
