// The values one measure of a stand-in has held over time (a sensor's readings), for the history
// calls of the stand-ins: each new value is kept with the time it was set, and the value held at
// any instant is read back (the first value for an instant before it was set).
package standin;

import java.util.Map;
import java.util.TreeMap;

public class History {

    private final TreeMap<Long, Double> held = new TreeMap<>();

    public History(double first) {
        hold(first);
    }

    /** The value held from now on. */
    public synchronized void hold(double value) {
        hold(System.currentTimeMillis(), value);
    }

    /** The value held from this time (ms) on. */
    public synchronized void hold(long time, double value) {
        held.put(time, value);
    }

    public synchronized double last() {
        return held.lastEntry().getValue();
    }

    /** The value held at this time (ms). */
    public synchronized double at(long time) {
        Map.Entry<Long, Double> e = held.floorEntry(time);
        return (e != null ? e : held.firstEntry()).getValue();
    }
}
