package unnamed;

import java.util.Vector;

/**
 * The badges of one smiley pack.
 */
public final class SpriteSet {
    public Vector badges = new Vector();
}
