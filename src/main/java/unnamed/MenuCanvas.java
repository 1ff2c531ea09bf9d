/*
 * Shows the section launcher as a window and opens a section on Fire. The selection is a single
 * index that moves one item at a time whatever the grid shape. On each paint, topIndex is pulled
 * along so the selected item stays on the visible page. The slide-in uses the scrolling state
 * inherited from MenuScreen. keyFire maps the selected item's name to a MainController call.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The launcher: a strip of section icons at the right edge, columns x rows cells at a time. Fire
 * opens the selected section; its icon and caption then head the opened window.
 */
public final class MenuCanvas extends MenuScreen
{
    /**
     * Public, so other code can add or remove entries, such as widget shortcuts with id 100.
     */
    public Vector items;
    public int selectedIndex;
    public int columns;
    public int rows;
    /**
     * First item of the visible page; only paint moves it.
     */
    private int topIndex;
    
    public MenuCanvas(final int x, final int y, final int width, final int height) {
        super(x, y, width, height);
        this.items = new Vector();
        this.columns = 1;
        // The default is one column of four cells, so the ten sections need scrolling.
        this.rows = 4;
        this.leftSoftKey = "Minimize";
        this.rightSoftKey = "Exit";
        this.appendItem(new MenuItem(0, "Contacts", loadIcon("roster"), "roster"));
        this.appendItem(new MenuItem(1, "Chat Rooms", loadIcon("roomlist"), "roomlist"));
        this.appendItem(new MenuItem(2, "Status", loadIcon("presence"), "presence"));
        this.appendItem(new MenuItem(3, "Other IMs", loadIcon("imgateway"), "imgateway"));
        this.appendItem(new MenuItem(4, "Widgets", loadIcon("widget"), "widget"));
        this.appendItem(new MenuItem(5, "History", loadIcon("theme"), "history"));
        this.appendItem(new MenuItem(6, "Themes", loadIcon("theme"), "theme"));
        this.appendItem(new MenuItem(7, "Settings", loadIcon("settings"), "settings"));
        this.appendItem(new MenuItem(8, "Login", loadIcon("login"), "login"));
        this.appendItem(new MenuItem(9, "Log Off", loadIcon("toggleMenu"), "logoff"));
    }
    
    /**
     * A launcher icon from ImageCache, loaded from /image/<name>.png and cached under its bare name
     * when it is not there yet.
     */
    private static Image loadIcon(final String name) {
        Image img = ImageCache.getInstance().getImage(name);
        // A failed load caches nothing, so the next call tries the file again.
        if (img == null) {
            try {
                img = Image.createImage("/image/" + name + ".png");
                ImageCache.getInstance().putImage(name, img);
            } catch (IOException e) {
            }
        }
        return img;
    }
    
    public final void appendItem(final MenuItem item) {
        this.items.addElement(item);
    }
    
    public final MenuItem getCurrentItem() {
        // Throws when items is empty, because Vector.elementAt rejects the index.
        return (MenuItem)this.items.elementAt(this.selectedIndex);
    }
    
    public final void selectNext() {
        // Stops at the last item rather than wrapping; selectPrevious stops at the first in the
        // same way.
        if (this.selectedIndex < this.items.size() - 1) {
            ++this.selectedIndex;
        }
    }
    
    public final void selectPrevious() {
        if (this.selectedIndex > 0) {
            --this.selectedIndex;
        }
    }
    
    public final void keyUp() {
        this.selectPrevious();
    }
    
    public final void keyLeft() {
        // Left and Up both step one item back, so in a grid of several columns they move one cell,
        // not one row.
        this.selectPrevious();
    }
    
    public final void keyDown() {
        this.selectNext();
    }
    
    public final void keyRight() {
        this.selectNext();
    }
    
    public final void softLeft() {
        MainController.getInstance().minimize();
    }
    
    public final void softRight() {
        MainController.getInstance().showDialog(1, "Do you want to exit?", "", 2);
    }
    
    /**
     * Opens the selected section. Widget shortcuts (id 100) carry the widget id as their name.
     */
    public final void keyFire() {
        final MainController controller = MainController.getInstance();
        final MenuItem item = this.getCurrentItem();
        final String section = item.name;
        // Checked before the section names, so a widget id that equals a section name still opens
        // the widget.
        if (item.id == 100) {
            // as WidgetList does: the widget's pages are loaded before its canvas shows
            controller.loadWidget(item.name);
            controller.showWidgetCanvas(item.name);
        } else if (section.equals("roster")) {
            controller.showRosterCanvas();
        } else if (section.equals("roomlist")) {
            controller.showRoomList();
        } else if (section.equals("presence")) {
            controller.showStatusCanvas();
        } else if (section.equals("imgateway")) {
            controller.showOtherIMList();
        } else if (section.equals("widget")) {
            controller.showWidgetList();
        } else if (section.equals("history")) {
            controller.showHistory();
        } else if (section.equals("theme")) {
            controller.showThemeList();
        } else if (section.equals("settings")) {
            controller.showSettings();
        } else if (section.equals("login")) {
            controller.promptEnrollment();
        } else if (section.equals("logoff")) {
            // An item with any other name does nothing on Fire.
            controller.showLogOffList();
        }
    }
    
    public final void paint(final Graphics g) {
        super.paint(g);
        final int perPage = this.columns * this.rows;
        final int cellW = this.width / this.columns;
        // Integer division: a height of 200 with 4 rows gives cells 50 px tall.
        final int cellH = this.height / this.rows;
        // refreshMenu may have dropped widget shortcuts from the end.
        if (this.selectedIndex >= this.items.size()) {
            this.selectedIndex = this.items.size() - 1;
        }
        // Keeps the selection on the page. With 4 per page, topIndex 0 and selectedIndex 5,
        // topIndex becomes 2 and items 2 to 5 show.
        if (this.selectedIndex < this.topIndex) {
            this.topIndex = this.selectedIndex;
        } else if (this.selectedIndex >= this.topIndex + perPage) {
            this.topIndex = this.selectedIndex - perPage + 1;
        }
        // resetMenuScroll starts a slide-in: the strip is uncovered from the top a step per frame.
        int shown = this.height;
        if (this.scrolling) {
            this.scrollOffset += 8;
            // The slide ends once y plus the offset reaches scrollLimit. Until then only
            // scrollOffset pixels of height are drawn, 8 more each frame.
            if (this.y + this.scrollOffset >= this.scrollLimit) {
                this.scrolling = false;
            } else {
                shown = this.scrollOffset;
            }
        }
        // clipRect intersects with the full-screen clip MainCanvas set, so it only narrows it.
        g.clipRect(this.x, this.y, this.width, shown);
        g.setColor(this.theme.getInt("MENU_BOX_FILL"));
        g.fillRect(this.x, this.y, this.width, this.height);
        g.setColor(this.theme.getInt("MENU_BOX_BORDER"));
        g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
        // Stays at the window top if the selection is not on the visible page.
        int selectedY = this.y;
        for (int i = 0; i < perPage && this.topIndex + i < this.items.size(); ++i) {
            final MenuItem item = (MenuItem)this.items.elementAt(this.topIndex + i);
            // Cells fill row by row: with 2 columns, i=3 lands in column 1 of row 1.
            final int cx = this.x + i % this.columns * cellW;
            final int cy = this.y + i / this.columns * cellH;
            if (this.topIndex + i == this.selectedIndex) {
                selectedY = cy;
                g.setColor(this.theme.getInt("MENU_BAR_FILL"));
                g.fillRect(cx + 2, cy + 2, cellW - 4, cellH - 4);
            }
            if (item.icon != null) {
                g.drawImage(item.icon, cx + cellW / 2, cy + cellH / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        g.setColor(this.theme.getInt("MENU_BOX_BORDER"));
        final int ax = this.x + this.width / 2;
        // The arrows show that items lie above or below the visible page.
        if (this.topIndex > 0) {
            g.fillTriangle(ax - 3, this.y + 4, ax + 3, this.y + 4, ax, this.y + 1);
        }
        if (this.topIndex + perPage < this.items.size()) {
            final int by = this.y + this.height - 2;
            g.fillTriangle(ax - 3, by - 3, ax + 3, by - 3, ax, by);
        }
        // Widened because the caption is drawn to the left of the strip, outside this window.
        g.setClip(0, 0, this.navigator.screenWidth, this.navigator.screenHeight);
        // The caption of the selected section sits to the left of the strip.
        if (this.isCurrent() && !this.scrolling && this.items.size() > 0) {
            final String caption = this.getCurrentItem().text;
            g.setFont(UiTheme.smallFont);
            final int tw = g.getFont().stringWidth(caption) + 8;
            final int th = g.getFont().getHeight() + 4;
            // The caption is centred vertically on the selected cell.
            final int ty = selectedY + (cellH - th) / 2;
            g.setColor(this.theme.getInt("MENU_BOX_FILL"));
            g.fillRect(this.x - tw, ty, tw, th);
            g.setColor(this.theme.getInt("MENU_BOX_BORDER"));
            g.drawRect(this.x - tw, ty, tw - 1, th - 1);
            g.setColor(this.theme.getInt("MENU_TEXT_HIGHLIGHTED"));
            g.drawString(caption, this.x - tw + 4, ty + 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
