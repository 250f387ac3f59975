// A motor's travel for the shutter stand-ins: a position (0..max) that moves toward its target at
// a fixed speed, read at any instant; a new target starts from where it is, and stop halts it there.
package standin;

public class Travel {

    private final double speed;
    private final int max;
    private double from;
    private int to;
    private long since;

    /** At this position, moving speed units a second once given a target. */
    public Travel(int position, double speed, int max) {
        this.speed = speed;
        this.max = max;
        from = to = position;
    }

    /** The position now. */
    public synchronized int position() {
        double run = speed * (System.currentTimeMillis() - since) / 1000;
        return (int) Math.round(from < to ? Math.min(to, from + run) : Math.max(to, from - run));
    }

    /** Moves from where it is toward this position (kept within 0..max). */
    public synchronized void go(int target) {
        from = position();
        to = Math.max(0, Math.min(max, target));
        since = System.currentTimeMillis();
    }

    public synchronized void stop() {
        go(position());
    }
}
