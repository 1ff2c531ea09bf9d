package unnamed;

import java.util.Vector;

/**
 * The badges that share one symbol, one per pack, and the index of the chosen one.
 */
public final class SpriteGroup {
    public Vector sprites = new Vector();
    public int index;
}
