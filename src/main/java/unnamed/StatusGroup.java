package unnamed;

import java.util.Vector;

/**
 * The status choices that share one keyword, one per pack, and the index of the chosen one.
 */
public final class StatusGroup {
    public Vector items = new Vector();
    public int index;
}
