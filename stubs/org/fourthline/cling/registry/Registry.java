// Stand-in for Cling's Registry (org.fourthline.cling.registry, not served by any registry): the UPnP
// devices known so far and the listeners told about them. Nothing is ever discovered by this
// stand-in, so it holds no device.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Registry {

    private final List<DefaultRegistryListener> listeners = new ArrayList<DefaultRegistryListener>();
    private final List<Device> devices = new ArrayList<Device>();

    public synchronized void addListener(DefaultRegistryListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(DefaultRegistryListener listener) {
        listeners.remove(listener);
    }

    public synchronized Collection<Device> getDevices() {
        return new ArrayList<Device>(devices);
    }
}
