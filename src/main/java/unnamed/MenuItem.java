package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a menu item
 * 
 */
public final class MenuItem extends Component {

    public Image icon;

    public MenuModel submenu;	  		// Submenu
    private MenuModel parent;			// Owner
    public boolean expanded = false;
    public boolean enabled = true;

    /**
     * Full constructor
     * 
     * @param id
     * @param text
     * @param icon
     * @param command
     */
    public MenuItem(int id, String text, Image icon, String command) {
	this.icon = icon;
	this.text = text;
	this.id = id;
	this.name = command;
    }

    /**
     * Full constructor
     * 
     * @param title
     * @param text
     */
    public MenuItem(String title, String text) {
	this.name = title;
	this.text = text;
	// Height is one font line plus 3 pixels of spacing.
	this.height = this.fontHeight + 3;
    }

    /**
     * Paints itself
     */
    public final void paint(int x, int y, int width, Graphics pG, UiTheme UITheme) {
	pG.setFont(UiTheme.smallFont);

	// Draw text

	if(enabled) {
	    if(highlighted)
		pG.setColor(UITheme.getInt("MENU_TEXT_HIGHLIGHTED"));
	    else 
		pG.setColor(UITheme.getInt("MENU_TEXT_NORMAL"));
	}
	else 
	    pG.setColor(UITheme.getInt("MENU_TEXT_DISABLED"));

	pG.drawString(text, x + 4, y, Graphics.LEFT | Graphics.TOP);

	if(hasSubItems()) {

	    // Draw hint
	    if(highlighted)
		pG.setColor(UITheme.getInt("MENU_ARROW_HIGHLIGHTED"));
	    else 
		pG.setColor(UITheme.getInt("MENU_ARROW_NORMAL"));

	    // Move x to 9 pixels before the right edge, so the 6-pixel-wide arrow keeps a 3-pixel
	    // right margin.
	    x += width - 9;

	    int lH = pG.getFont().getHeight();

	    // Right-pointing arrow: base from y+2 to y+lH-3, tip at x+6 halfway down. With lH=14 the
	    // base spans y+2..y+11 and the tip sits at y+6.
	    pG.fillTriangle(x, y + 2, x + 6, y + (lH - 2) / 2, x, y + (lH - 2) - 1);
	}
    }

    /**
     * Paint item icon
     */
    public final void drawIcon(int x, int y, Graphics pG) {
	pG.drawImage(icon, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Adds a submenu
     */
    public final void addSubItem(MenuItem item) {

	if(submenu == null) {
	    // If submenu not set, create it
	    submenu = new MenuModel(0, 0);
	    // The owner link lets items inside the submenu collapse this item through closeSubmenu.
	    submenu.setOwner(this);
	}

	submenu.addItem(item);
    }

    /**
     * Does this item have submenu
     */
    public final boolean hasSubItems() {
	// If submenu is empty -> no submenu

	if(submenu != null) {
	    if(submenu.items.size() == 0)
		return false;
	    else 
		return true;
	}
	else 
	    return false;   
    }

    /**
     * Collapses the owner of the parent container, optionally up the whole chain
     */
    public final void closeSubmenu(boolean recursive) {
	// Top-level items have no owner above them, so recursion stops there.
	if(parent != null && parent.getOwner() != null) {
	    // This collapses the item that opened the menu holding this one, not this item itself.
	    parent.getOwner().expanded = false;

	    if(recursive)
		parent.getOwner().closeSubmenu(recursive);
	}
    }

    /**
     * Get parent container
     */
    public final MenuModel getParent() {
	return parent;
    }

    /**
     * Set parent container
     */
    public final void setParent(MenuModel set) {
	parent = set;
    }

    /**
     * Releases resources
     */
    public final void release() {
	// The submenu is cleared before the references are dropped.
	if(submenu != null)
	    submenu.clear();

	submenu = null;
	parent = null;
    }
}
