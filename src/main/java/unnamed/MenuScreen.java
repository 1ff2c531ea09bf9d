/*
 * Holds a screen's bounds, soft-key labels and dirty flag, and draws a popup tree of MenuModel and
 * MenuItem boxes that rises from its bottom edge. enterMenu, moveUp, moveDown, select,
 * openSelected and moveBack change which model is current and which item is selected.
 * drawRootMenu, called once per frame, draws the root box and then, recursively, each expanded
 * item's submenu to its right. Each draw advances an open or slide animation by one step and moves
 * menuScroll one row toward the selection, so the menu only settles over several redraws.
 * Subclasses override the empty input and lifecycle hooks, and onItemSelected receives each chosen
 * leaf item.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for a screen that can pop up a menu tree from its bottom edge. Subclasses override the
 * empty lifecycle, input and item-selection hooks they need.
 */
public abstract class MenuScreen
{
    public int x;
    public int y;
    public int height;
    public int width;
    public String title;
    public String name;
    public CanvasRegistry navigator;
    public boolean visible;
    public Image icon;
    public String subtitle;
    boolean dirty;
    public boolean closing;
    public boolean highlighted;
    public boolean active;
    public boolean locked;
    public int gap;
    public int padding;
    public int slotX;
    public int slotY;
    boolean scrolling;
    int scrollOffset;
    int scrollLimit;
    public String leftSoftKey;
    public String rightSoftKey;
    /**
     * Vertical offset added to every row of the box being drawn. drawMenu and moveUp change it one
     * row at a time; entering the menu, opening a submenu, going back or wrapping down resets it
     * to 0.
     */
    private int menuScroll;
    public UiTheme theme;
    /**
     * The constructor sets neither field, so both must be assigned before addMenuItem, enterMenu,
     * drawRootMenu or any move call. currentMenu is the model whose selection the move methods
     * change.
     */
    MenuModel rootMenu;
    MenuModel currentMenu;
    /**
     * Size of the last box drawn, recomputed on each drawMenu call; moveUp reads boxHeight for its
     * scroll check.
     */
    private int boxHeight;
    private int boxWidth;
    boolean inMenu;
    Font menuFont;
    /**
     * Frame counters for the root box growing upward and for a nested box sliding out. drawMenu
     * stops each one by setting it to animationSteps, so 500 is only an upper bound on the frames.
     */
    private int openProgress;
    private int closeProgress;
    private int animationSteps;
    /**
     * Bottom y of the last box drawn, kept for moveUp's scroll check.
     */
    private int menuBottom;
    
    public MenuScreen(final int x, final int y, final int width, final int height) {
        this.navigator = CanvasRegistry.getInstance();
        this.visible = false;
        this.highlighted = false;
        this.active = true;
        this.locked = false;
        this.leftSoftKey = "Left Soft";
        this.rightSoftKey = "Right Soft";
        this.theme = UiTheme.getInstance();
        this.boxWidth = 70;
        this.inMenu = false;
        this.menuFont = UiTheme.smallFont;
        this.animationSteps = 500;
        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;
        this.dirty = true;
    }
    
    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
    
    public final void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
        this.dirty = true;
    }
    
    /**
     * Only clears dirty, which the constructor and setSize set.
     */
    public void paint(final Graphics graphics) {
        if (!this.dirty) {
            return;
        }
        this.dirty = false;
    }
    
    /**
     * Sets the scroll limit to the screen's bottom edge and restarts the offset from 0.
     */
    public final void resetMenuScroll() {
        this.scrollLimit = this.y + this.height;
        this.scrollOffset = 0;
        this.scrolling = true;
    }
    
    public void activate() {
        this.active = true;
    }
    
    public void keyLeft() {
    }
    
    public void keyRight() {
    }
    
    public void keyUp() {
    }
    
    public void keyDown() {
    }
    
    public void keyFire() {
    }
    
    public void softLeft() {
    }
    
    public void softRight() {
    }
    
    public void onKeyEvent(final int p0) {
    }
    
    public void onFocus() {
    }
    
    public void onBlur() {
    }
    
    public void onUpdate() {
    }
    
    public void onDestroy() {
    }
    
    public void show() {
        this.visible = true;
    }
    
    public void hide() {
        this.visible = false;
    }
    
    /**
     * True only when the registry's current screen is this very instance.
     */
    public final boolean isCurrent() {
        return this.navigator.getCurrentScreen() == this;
    }
    
    public final void drawRootMenu(final Graphics graphics, final int left, final Image image) {
        this.drawMenu(graphics, left, 0, image, this.rootMenu, false);
    }
    
    /**
     * Draws one box for menuModel and then recurses into each expanded item's submenu. nested is
     * false only for the root box, whose bottom sits 5 pixels above the screen's bottom; a nested
     * box starts at top, its parent's selected row. Both left and top may be moved to keep the box
     * on screen.
     */
    private void drawMenu(final Graphics graphics, int left, int top, final Image image, final MenuModel menuModel, final boolean nested) {
        final int count = menuModel.size();
        // The box height is capped at the screen height minus 30 percent and two rows. Example: a
        // height of 320 and a 12-pixel font give 15-pixel rows and a cap of 320 - 96 - 30 = 194.
        // Ten items then take 150 pixels, while twenty items are cut to 194.
        final int reserved = this.height * 30 / 100;
        final int lineGap = 3;
        final int maxHeight = this.height - reserved - ((this.menuFont.getHeight() + lineGap) << 1);
        this.boxHeight = (this.menuFont.getHeight() + lineGap) * count;
        this.boxHeight = (this.boxHeight > maxHeight) ? maxHeight : this.boxHeight;
        int y;
        if (!nested) {
            y = this.y + this.height - 5;
        }
        else {
            // A nested box starts at its parent's selected row. If it would pass 5 pixels above
            // the screen's bottom, it is lifted so its bottom sits there.
            if (top + this.boxHeight > this.y + this.height - 5) {
                top = this.y + this.height - this.boxHeight - 5;
            }
            y = top + this.boxHeight;
        }
        this.menuBottom = y;
        graphics.setFont(this.menuFont);
        int maxTextWidth = 0;
        for (int i = 0; i < count; ++i) {
            final MenuItem item = menuModel.getItem(i);
            final int stringWidth = graphics.getFont().stringWidth(item.text);
            if (stringWidth > maxTextWidth) {
                maxTextWidth = stringWidth;
            }
        }
        // Adds 14 pixels of margin around the widest label. If the box would cross the screen's
        // right edge, it is flipped so that it ends 10 pixels right of left instead of starting
        // there.
        this.boxWidth = maxTextWidth + 14;
        if (left + this.boxWidth > this.width + this.x) {
            left = left - this.boxWidth + 10;
        }
        int step;
        // Each animation frame moves 5 percent of the screen height, and at least 1 pixel on
        // screens under 20 pixels tall. Example: a 320-pixel screen steps 16, so a 150-pixel root
        // box shows 16, 32 and so on up to 144 pixels, then clamps to 150 on the tenth draw.
        final int baseStep = step = this.navigator.screenHeight * 5 / 100;
        if (baseStep == 0) {
            step = 1;
        }
        // How far a nested box is still shifted left. The clip starting at left hides that part,
        // so the box seems to slide out of its parent's right edge as this falls to 0.
        // closeProgress is one counter shared by all nested boxes, so each one drawn in a frame
        // advances it.
        int width = 0;
        final int boxWidth = this.boxWidth;
        int visibleHeight;
        // Nested menus slide in sideways, the root menu grows upwards
        if (nested) {
            visibleHeight = this.boxHeight;
            if (this.closeProgress < this.animationSteps) {
                ++this.closeProgress;
                width = this.boxWidth - this.closeProgress * step;
                if (width < 0) {
                    width = 0;
                    this.closeProgress = this.animationSteps;
                }
            }
        }
        else if (this.openProgress < this.animationSteps) {
            this.openProgress++;
            visibleHeight = this.openProgress * step;
            if (visibleHeight > this.boxHeight) {
                visibleHeight = this.boxHeight;
                this.openProgress = this.animationSteps;
            }
        }
        else {
            visibleHeight = this.boxHeight;
        }
        if (nested) {
            graphics.setColor(this.theme.getInt("MENU_BOX_BORDER"));
            graphics.fillRect(left - 2, y - this.boxHeight - 4, 3, this.boxHeight + 8);
        }
        // Limits drawing to this box and its bars, so rows scrolled outside the box stay hidden.
        graphics.clipRect(left, y - this.boxHeight - 4, this.boxWidth + 1, this.boxHeight + 9);
        graphics.setColor(this.theme.getInt("MENU_BOX_FILL"));
        graphics.fillRect(left - width, y - visibleHeight, this.boxWidth, this.boxHeight);
        final int itemsTop = y - visibleHeight;
        // Keeps the model's selected row in view by moving menuScroll one row per draw, measured
        // with the bold font's height plus 3. A long jump therefore takes several frames to
        // settle.
        final int selectedY = this.menuScroll + y + (UiTheme.smallBoldFont.getHeight() + 3) * menuModel.getSelectedIndex();
        if (selectedY > y + this.boxHeight - (UiTheme.smallBoldFont.getHeight() + 3)) {
            this.menuScroll -= UiTheme.smallBoldFont.getHeight() + 3;
        }
        else if (selectedY < y) {
            this.menuScroll += UiTheme.smallBoldFont.getHeight() + 3;
        }
        int selectedTop = 0;
        for (int j = 0; j < count; ++j) {
            final MenuItem item = menuModel.getItem(j);
            boolean isSelected = false;
            final int itemY = itemsTop + this.menuScroll + item.getHeight() * j;
            // The bar follows currentMenu's selected item, so only the box being navigated shows
            // one. selectedTop instead follows this model's own index and becomes the top of any
            // submenu drawn after it.
            if (item.equals(this.currentMenu.selectedItem)) {
                isSelected = true;
                graphics.setColor(this.theme.getInt("MENU_BAR_FILL"));
                graphics.fillRect(left - width, itemY, this.boxWidth, this.menuFont.getHeight() + 4);
            }
            if (j == menuModel.getSelectedIndex()) {
                selectedTop = itemY;
            }
            item.highlighted = isSelected;
            item.paint(left - width, itemY, this.boxWidth, graphics, this.theme);
        }
        graphics.setColor(this.theme.getInt("MENU_BOX_BORDER"));
        graphics.drawRect(left - width + 1, y - visibleHeight, this.boxWidth - 2, this.boxHeight - 1);
        graphics.drawRect(left - width, y - visibleHeight, this.boxWidth, this.boxHeight);
        graphics.setColor(this.theme.getInt("MENU_BOX_BORDER"));
        // Solid 4-pixel bars above and below the box, each with a small arrow: the lower one
        // points down and the upper one points up.
        graphics.fillRect(left - width, y - visibleHeight - 4, boxWidth, 4);
        graphics.fillRect(left - width, y, boxWidth, 4);
        graphics.setColor(this.theme.getInt("MENU_BOX_BORDER"));
        graphics.drawRect(left - width, y - visibleHeight - 4, boxWidth, 4);
        graphics.drawRect(left - width, y, boxWidth, 4);
        graphics.setColor(this.theme.getInt("MENU_BAR_FILL"));
        final int arrowX = left - width + boxWidth / 2;
        graphics.fillTriangle(arrowX - 2, y, arrowX + 3, y, arrowX, y + 3);
        final int arrowTop = y - visibleHeight - 5;
        graphics.fillTriangle(arrowX - 3, arrowTop + 4, arrowX + 3, arrowTop + 4, arrowX, arrowTop + 1);
        // The clip is reset to the whole screen before recursing, so nested boxes, which lie to
        // the right of this one, are not cut off.
        graphics.setClip(0, 0, this.navigator.screenWidth, this.navigator.screenHeight);
        for (int k = 0; k < count; ++k) {
            final MenuItem item = menuModel.getItem(k);
            if (item.expanded) {
                this.drawMenu(graphics, left + this.boxWidth, selectedTop, image, item.submenu, true);
            }
        }
    }
    
    public final void addMenuItem(final MenuItem menuItem) {
        this.rootMenu.addItem(menuItem);
    }
    
    public final void openSelected() {
        this.menuScroll = 0;
        this.openSubmenu(this.currentMenu.selectedItem);
    }
    
    /**
     * Steps out one level. getOwner on the selected item's parent model gives the item that opened
     * it; at the root that is null and nothing happens. Otherwise the current item's submenu is
     * closed and the opener becomes the selection in its own model.
     */
    public final void moveBack() {
        this.menuScroll = 0;
        final MenuItem parentItem = this.currentMenu.selectedItem.getParent().getOwner();
        if (parentItem == null) {
            return;
        }
        this.currentMenu.selectedItem.closeSubmenu(false);
        this.currentMenu.selectedItem = parentItem;
        this.currentMenu = parentItem.getParent();
    }
    
    /**
     * Moving up from the first item wraps to the last one and shifts menuScroll one row, using the
     * bottom and height of the last box drawn; drawMenu keeps correcting it on later frames.
     * moveDown instead resets the scroll when it wraps to the first item.
     */
    public final void moveUp() {
        int index = this.currentMenu.getSelectedIndex();
        if (index != 0) {
            --index;
        }
        else {
            index = this.currentMenu.size() - 1;
            final int selectedY = this.menuScroll + this.menuBottom + (UiTheme.smallBoldFont.getHeight() + 3) * index;
            if (selectedY > this.boxHeight + this.menuBottom - (UiTheme.smallBoldFont.getHeight() + 3)) {
                this.menuScroll -= UiTheme.smallBoldFont.getHeight() + 3;
            }
            else if (selectedY < this.menuBottom) {
                this.menuScroll += UiTheme.smallBoldFont.getHeight() + 3;
            }
        }
        this.currentMenu.selectedItem = this.currentMenu.getItem(index);
        this.currentMenu.setSelectedIndex(index);
    }
    
    public final void moveDown() {
        int index = this.currentMenu.getSelectedIndex();
        if (index < this.currentMenu.size() - 1) {
            ++index;
        }
        else {
            index = 0;
            this.menuScroll = 0;
        }
        this.currentMenu.selectedItem = this.currentMenu.getItem(index);
        this.currentMenu.setSelectedIndex(index);
    }
    
    /**
     * An item with sub-items opens instead of being chosen, and a disabled leaf is ignored. For an
     * enabled leaf the menu is left before onItemSelected runs, so the hook sees inMenu false and
     * currentMenu back at the root.
     */
    public final void select() {
        if (this.currentMenu.selectedItem.hasSubItems()) {
            this.openSubmenu(this.currentMenu.selectedItem);
            return;
        }
        final MenuItem item = this.currentMenu.selectedItem;
        if (!item.enabled) {
            return;
        }
        this.exitMenu();
        this.onItemSelected(item);
    }
    
    /**
     * Selects the root's first item and zeroes both animation counters, so the next draws replay
     * the root box growing from nothing.
     */
    public final void enterMenu() {
        this.menuScroll = 0;
        this.inMenu = true;
        this.currentMenu.selectedItem = this.rootMenu.getItem(0);
        this.rootMenu.setSelectedIndex(0);
        this.closeProgress = (this.openProgress = 0);
    }
    
    /**
     * Closes the selected item's submenu, then returns currentMenu to the root so the next
     * enterMenu starts from there.
     */
    public final void exitMenu() {
        this.inMenu = false;
        this.currentMenu.selectedItem.closeSubmenu(true);
        this.currentMenu = this.rootMenu;
    }
    
    /**
     * Does nothing for an item without sub-items. Otherwise it expands the item, makes its submenu
     * current with the first row selected, and restarts the slide-in.
     */
    private void openSubmenu(final MenuItem item) {
        if (item.hasSubItems()) {
            this.currentMenu = item.submenu;
            item.expanded = true;
            this.currentMenu.selectedItem = this.currentMenu.getItem(0);
            this.currentMenu.setSelectedIndex(0);
            this.closeProgress = 0;
        }
    }
    
    public void onItemSelected(final MenuItem p0) {
    }
    
    public void onBack() {
    }
}
