package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One parsed page of a widget.
 */
public final class Page {
    public String id;
    /** Content elements by their id attribute. */
    public Hashtable elementsById;
    /** menuitem elements; each value is "${obj}". */
    public Vector menuItems;
    /** Attributes of the menu tag. */
    public ParamMap menu;
    public boolean menuOpen;
    public int selectedIndex;
    public int formIndex;
    public int listIndex;
    public String onLoad;
    public boolean hasOnLoad;
    public String keyLeft;
    public String keyRight;
    public String keyUp;
    public String keyDown;
    public String keyFire;
    public String keyLeftSoft;
    /** "#rrggbb" or an image name. */
    public String background;
    /** "browser" for pointer mode. */
    public String template;
    public boolean needsRelayout;
    private Vector content;

    public Page() {
        this.elementsById = new Hashtable();
        this.menuItems = new Vector();
        this.menu = new ParamMap();
        this.template = "";
        this.content = new Vector();
    }

    public final Vector getElements() {
        return this.content;
    }

    public final void addElement(ParamMap element) {
        this.content.addElement(element);
    }
}
