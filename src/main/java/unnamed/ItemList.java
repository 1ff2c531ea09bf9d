/*
 * Holds a public Vector of items, created empty, with no other behavior.
 */
package unnamed;

import java.util.Vector;

public final class ItemList {
    public Vector items = new Vector();

    public ItemList() {
    }
}
