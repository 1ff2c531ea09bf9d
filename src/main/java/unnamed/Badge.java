package unnamed;

import java.util.Vector;

/**
 * One smiley: its symbol, frame indexes, image, description and pack id, stored in this order.
 */
public final class Badge {
    // symbol, e.g. ":)"
    public String label;
    // frame indexes, e.g. "0,1,2"
    public String group;
    // image name, a vertical strip of square frames
    public String path;
    // description
    public String name;
    // pack id
    public String tag;
    public int[] frame;
    // milliseconds per frame
    public int duration = 500;
    private int current;
    private long lastTime;

    /**
     * The animation steps one frame each time duration has passed.
     */
    public final int getFrame() {
        long now = System.currentTimeMillis();
        if (now - this.lastTime >= this.duration) {
            this.current = (this.current + 1) % this.frame.length;
            this.lastTime = now;
        }
        return this.frame[this.current];
    }

    // Restarts the animation at its first frame.
    public final void restart() {
        this.current = 0;
        this.lastTime = System.currentTimeMillis();
    }

    // Parses the comma-separated indexes into frame.
    public final void load() {
        Vector v = new Vector();
        int i = 0;
        int j;
        while ((j = this.group.indexOf(',', i)) != -1) {
            v.addElement(this.group.substring(i, j));
            i = j + 1;
        }
        v.addElement(this.group.substring(i));
        this.frame = new int[v.size()];
        for (i = 0; i < this.frame.length; i++) {
            this.frame[i] = Integer.parseInt(((String) v.elementAt(i)).trim());
        }
        restart();
    }
}
