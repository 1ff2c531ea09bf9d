package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The named windows drawn on MainCanvas: the stacked windows (the top one is current, the others
 * paint as 40x40 icons in consecutive slots), the passive overlays, dialogs, ticker and screen size.
 */
public final class CanvasRegistry
{
    private static CanvasRegistry instance;
    public int screenWidth;
    public int screenHeight;
    public int screenX;
    public int screenY;
    public int tick;
    public long lastInputTime;
    public boolean minimized;
    public String currentName = "";
    public Hashtable canvases = new Hashtable();
    public Vector screenStack = new Vector();
    public Vector messages = new Vector();
    public boolean showClock;
    public boolean systemLock;
    public String statusText;
    public long statusTime;
    /** Names of the passive windows, drawn above the stack in show order. */
    Vector overlays = new Vector();
    /** Full-size x, y, width, height of each stacked window, kept while it is not current. */
    private Hashtable bounds = new Hashtable();
    
    public static CanvasRegistry getInstance() {
        if (instance == null) {
            instance = new CanvasRegistry();
        }
        return instance;
    }
    
    public final MenuScreen getCanvas(final String name) {
        return (MenuScreen)this.canvases.get(name);
    }
    
    public final boolean isShowing(final String name) {
        return this.canvases.containsKey(name);
    }
    
    /**
     * Registers a window under name. A stacked window takes part in the current/back order; the
     * others are overlays that never become current. focus brings the window to the front.
     */
    public final void show(final String name, final MenuScreen screen, final boolean focus, final boolean stacked) {
        if (this.canvases.containsKey(name)) {
            this.closeScreen(name, false);
        }
        screen.name = name;
        this.canvases.put(name, screen);
        if (stacked) {
            this.screenStack.addElement(name);
        } else {
            this.overlays.addElement(name);
        }
        if (focus) {
            this.bringToFront(name);
        }
    }
    
    public final void bringToFront(final String name) {
        final MenuScreen screen = this.getCanvas(name);
        if (screen == null || !this.screenStack.contains(name)) {
            return;
        }
        this.screenStack.removeElement(name);
        this.screenStack.addElement(name);
        if (name.equals(this.currentName)) {
            return;
        }
        final MenuScreen old = this.getCurrentScreen();
        if (old != null) {
            this.bounds.put(this.currentName, new int[] { old.x, old.y, old.width, old.height });
            old.onBlur();
        }
        this.currentName = name;
        // Undo the icon collapse of a window that was in the background.
        final int[] b = (int[])this.bounds.get(name);
        if (b != null) {
            screen.setPosition(b[0], b[1]);
            screen.setSize(b[2], b[3]);
        }
        screen.dirty = true;
        screen.onFocus();
    }
    
    public final MenuScreen getCurrentScreen() {
        return this.getCanvas(this.currentName);
    }
    
    /**
     * The selected launcher item, whose icon and caption head the window it opens.
     */
    public final MenuItem getCurrentItem() {
        final MenuCanvas menu = (MenuCanvas)this.getCanvas("MenuCanvas");
        return (menu == null) ? null : menu.getCurrentItem();
    }
    
    /**
     * Removes a window. reset() then makes the previous window current.
     */
    public final void closeScreen(final String name, final boolean release) {
        final MenuScreen screen = this.getCanvas(name);
        if (screen == null) {
            return;
        }
        this.canvases.remove(name);
        this.screenStack.removeElement(name);
        this.overlays.removeElement(name);
        this.bounds.remove(name);
        if (name.equals(this.currentName)) {
            this.currentName = "";
            screen.onBlur();
        }
        if (release) {
            screen.onDestroy();
        }
    }
    
    public final void hide(final String name) {
        final MenuScreen screen = this.getCanvas(name);
        if (screen != null) {
            screen.hide();
        }
    }
    
    public final void reset() {
        if (this.screenStack.size() > 0) {
            this.bringToFront((String)this.screenStack.lastElement());
        }
    }
    
    /**
     * Moves the icon slot on by one 40x40 cell, left to right, keeping clear of the launcher strip
     * at the right edge.
     */
    public final void nextIconSlot() {
        this.screenX += 42;
        if (this.screenX + 40 > this.screenWidth - 44) {
            this.screenX = 2;
            this.screenY += 42;
        }
    }
    
    public final void reloadImages() {
        final Vector all = this.allScreens();
        for (int i = 0; i < all.size(); ++i) {
            ((MenuScreen)all.elementAt(i)).onUpdate();
        }
    }
    
    public final void refreshAll() {
        final Vector all = this.allScreens();
        for (int i = 0; i < all.size(); ++i) {
            ((MenuScreen)all.elementAt(i)).dirty = true;
        }
    }
    
    private Vector allScreens() {
        final Vector all = new Vector();
        for (final java.util.Enumeration e = this.canvases.elements(); e.hasMoreElements();) {
            all.addElement(e.nextElement());
        }
        return all;
    }
    
    public final void setStatusText(final String text) {
        this.statusText = text;
        this.statusTime = System.currentTimeMillis();
    }
    
    /**
     * Without data this is a message box: id is its heading and typeOrTimeout the seconds before
     * it closes (0 = until a key). With data it asks yes/no for command id: Yes goes to
     * MainController.handleCommand, No to handleDecline.
     */
    public final void showDialog(final String id, final String text, final int typeOrTimeout, final String data) {
        HelperDialog dialog = (HelperDialog)this.getCanvas("HelperDialogCanvas");
        if (dialog == null) {
            dialog = new HelperDialog(0, 0, 0, 0);
            this.show("HelperDialogCanvas", dialog, false, false);
        }
        dialog.open(id, text, typeOrTimeout, data);
    }
    
    /**
     * Queues a ticker line. A new "chatTicker" (data = unread count) replaces the old one.
     */
    public final void showTicker(final String text, final String kind, final String fg, final String bg, final String data) {
        if ("chatTicker".equals(kind)) {
            for (int i = this.messages.size() - 1; i >= 0; --i) {
                if ("chatTicker".equals(((String[])this.messages.elementAt(i))[1])) {
                    this.messages.removeElementAt(i);
                }
            }
        }
        this.messages.addElement(new String[] { text, kind, fg, bg, data });
    }
}
