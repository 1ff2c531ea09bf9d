/*
 * Holds one menu level: adding an item links it back to this model, and clear releases every item
 * before emptying the list.
 */
package unnamed;

import java.util.Vector;

/**
 * One level of a pop-up menu tree: its items, the selected item and the item that owns it.
 */
public final class MenuModel
{
    public Vector items;
    public MenuItem selectedItem;
    private int selectedIndex;
    private MenuItem owner;
    
    /**
     * The second argument is ignored.
     */
    public MenuModel(final int selectedIndex, final int unused) {
        this.items = new Vector();
        this.selectedIndex = selectedIndex;
    }
    
    public final int size() {
        return this.items.size();
    }
    
    public final MenuItem getItem(final int i) {
        return (MenuItem)this.items.elementAt(i);
    }
    
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }
    
    public final void setSelectedIndex(final int i) {
        // Changes only the index; selectedItem is left as callers last set it.
        this.selectedIndex = i;
    }
    
    public final void addItem(final MenuItem item) {
        this.items.addElement(item);
        // Gives the item a link back to the level that holds it.
        item.setParent(this);
    }
    
    public final MenuItem getOwner() {
        return this.owner;
    }
    
    public final void setOwner(final MenuItem item) {
        this.owner = item;
    }
    
    public final void clear() {
        for (int i = 0; i < this.items.size(); ++i) {
            this.getItem(i).release();
        }
        this.items.removeAllElements();
    }
}
