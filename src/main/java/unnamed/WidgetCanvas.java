/*
 * Renders the current widget page onto a canvas and routes key presses to one of three modes: an
 * open popup menu, a pointer-driven "browser" template, or action scripts that the page defines.
 * loadContent runs once per page to reset scrolling, pick the background and prepare every
 * element. paint then lays elements out top to bottom on each frame. It threads a running y offset
 * through paintText, paintImage, the list row painters and paintForm, and each of these returns
 * the y where the next element starts. Layout results such as width, height, curry, contentDiv and
 * contentLines are written back into the elements' parameter maps, so later frames and the key
 * handlers read them. Hit tests against pointerX/pointerY during paint set activeAction, and
 * keyFire later runs that action.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields such as x, y, width, height, visible, locked, slotX, slotY, icon and navigator are used
 * here without being declared in this class, so they are inherited.
 */
public final class WidgetCanvas
        extends MenuScreen {

    private GameState manager;
    /**
     * Refreshed from the manager on every paint while the canvas is current, so the key handlers
     * act on the page that was painted last.
     */
    private Page page;
    /**
     * Exactly one of background and backgroundColor is used: paint draws the image when it is
     * non-null and otherwise fills with backgroundColor.
     */
    private Image background;
    private String backgroundName;
    private int backgroundColor;
    /**
     * Element maps of the current page; itemCount caches their count at load, and paint iterates
     * only up to that count.
     */
    private Vector items;
    /**
     * The content rectangle (contentX through contentHeight) is recomputed by each paintForm call
     * and read by paintInputField and the form field branches while that form is drawn.
     */
    private int contentX;
    private int contentY;
    private int contentWidth;
    private int contentHeight;
    /**
     * Starts at 0 and is set to 3 by paintForm when a form has a bordercolor; nothing resets it,
     * so every later list clip and form inset uses 3 from then on.
     */
    private int padding = 0;
    /**
     * Inset in pixels on each side of boxes and between form fields; paintBox shrinks its inner
     * fill by twice this value.
     */
    private int margin = 2;
    public int scrollStepY;
    public int scrollStepX;
    /**
     * Screen y of the menu highlight bar, which paintMenu moves toward the selected row; 0 means
     * the bar is not yet placed and snaps straight to its target.
     */
    private int scrollPosition;
    /**
     * Direction of the last menu move, set by keyUp and keyDown, which tells paintMenu which way
     * to animate the bar.
     */
    private boolean scrollingUp;
    /**
     * Pointer position in browser mode; it starts at 0,0, the arrow keys move it in steps, and
     * containsPointer tests rectangles against it.
     */
    public int pointerX;
    public int pointerY;
    /**
     * The element under the pointer in the last paint, or the list or form container when a row or
     * field is hovered; keyFire runs its "action".
     */
    private ParamMap activeAction;
    /**
     * Set by containsPointer whenever any rectangle holds the pointer during a frame; at the end
     * of the frame, paint clears activeAction if it stayed false.
     */
    private boolean hitFlag;
    /**
     * True while a listing or form is being drawn; paintImage then skips its own pointer test, so
     * only the surrounding row or field boxes become active.
     */
    private boolean hasInteractive;
    /**
     * Vertical scroll offset, 0 after loadContent; keyDown lowers it while overflow is set and
     * keyUp raises it while it is negative. Painters add it to posy, starty and curry values.
     */
    public int curOffsetY;
    /**
     * Whether the last layout ended below the canvas height.
     */
    public boolean overflow;
    /**
     * False until the first paint while current; that paint runs the pending GameState instant
     * actions once.
     */
    public boolean initialized;
    private int itemCount;
    // Remote images the image service did not give since the page loaded, keyed by their URL.
    private Hashtable missingImages = new Hashtable();

    /**
     * Each scroll step is one sixtieth of the size, rounded up: a height of 320 gives 320/60 = 5
     * with remainder 20, so the step is 6; a width of 240 gives exactly 4.
     */
    public WidgetCanvas(int x, int y, int width, int height) {
        super(x, y, width, height);
        this.initialized = false;
        this.itemCount = 0;
        this.manager = GameState.getInstance();
        this.scrollStepY = this.height / 60;
        if (this.height % 60 > 0) {
            ++this.scrollStepY;
        }
        this.scrollStepX = this.width / 60;
        if (this.width % 60 > 0) {
            ++this.scrollStepX;
        }
        // Needs manager to be assigned first, because loadContent reads the current page from it.
        this.loadContent();
        // Set here, not in loadContent: after a gotopage from the menu, keyFire closes the menu
        // of the page it was opened on; paint then takes the new page.
        this.page = this.manager.getCurrentPage();
    }

    public final void keyLeft() {
        // In browser mode this moves the pointer of the registered canvas left by one horizontal
        // step, but only while it stays above x 0; other modes run the page's left action.
        if (this.page.template.equals("browser")) {
            // The pointer and step are read from the canvas registered under "WidgetCanvas", not
            // from this instance's own fields.
            final WidgetCanvas widgetCanvas = (WidgetCanvas) CanvasRegistry.getInstance().getCanvas("WidgetCanvas");
            // The test is strictly greater than 0: with a pointer at 5 and a step of 4 it moves to
            // 1, and then stops because 1 - 4 is not above 0.
            if (widgetCanvas.pointerX - widgetCanvas.scrollStepX > 0) {
                widgetCanvas.pointerX -= widgetCanvas.scrollStepX;
            }
        } else {
            final String leftAction;
            if (((leftAction = this.manager.getCurrentPage().keyLeft) != null)) {
                TemplateEngine.executeActions(leftAction);
            }
        }
    }

    /**
     * Mirror of keyLeft: in browser mode the pointer moves right while the new x stays below the
     * width, so with width 240 and step 4 a pointer at 236 stays put; other modes run the page's
     * keyRight actions.
     */
    public final void keyRight() {
        if (this.page.template.equals("browser")) {
            final WidgetCanvas widgetCanvas = (WidgetCanvas) CanvasRegistry.getInstance().getCanvas("WidgetCanvas");
            if (widgetCanvas.pointerX + widgetCanvas.scrollStepX < widgetCanvas.width) {
                widgetCanvas.pointerX += widgetCanvas.scrollStepX;
            }
        } else {
            final String rightAction;
            if (((rightAction = this.manager.getCurrentPage().keyRight) != null)) {
                TemplateEngine.executeActions(rightAction);
            }
        }
    }

    /**
     * The checks run in priority order: an open menu takes the key first, then browser mode, then
     * the page's keyUp actions.
     */
    public final void keyUp() {
        if (this.page.menuOpen) {
            final int selectedIndex;
            // The selection stops at index 0. scrollingUp makes paintMenu slide the bar upward
            // toward the new row.
            if ((selectedIndex = this.page.selectedIndex) > 0) {
                this.page.selectedIndex = selectedIndex - 1;
                this.scrollingUp = true;
            }
        } else if (this.page.template.equals("browser")) {
            final WidgetCanvas widgetCanvas;
            // The pointer rises until another step would reach 0; after that, the content scrolls
            // down by raising curOffsetY, but only while the offset is still negative.
            if ((widgetCanvas = (WidgetCanvas) CanvasRegistry.getInstance().getCanvas("WidgetCanvas")).pointerY - widgetCanvas.scrollStepY > 0) {
                widgetCanvas.pointerY -= widgetCanvas.scrollStepY;
            } else if (widgetCanvas.curOffsetY < 0) {
                widgetCanvas.curOffsetY += widgetCanvas.scrollStepY;
            }
        } else {
            final String pageUpAction;
            if (((pageUpAction = this.manager.getCurrentPage().keyUp) != null)) {
                TemplateEngine.executeActions(pageUpAction);
            }
        }
    }

    public final void keyDown() {
        if (this.page.menuOpen) {
            final int selectedIndex;
            // The selection stops at the last menu item, index size - 1.
            if ((selectedIndex = this.page.selectedIndex) < this.page.menuItems.size() - 1) {
                this.page.selectedIndex = selectedIndex + 1;
                this.scrollingUp = false;
            }
        } else if (this.page.template.equals("browser")) {
            final WidgetCanvas widgetCanvas;
            // The pointer falls until another step would reach the height; after that, the content
            // scrolls up, but only while the last paint reported overflow.
            if ((widgetCanvas = (WidgetCanvas) CanvasRegistry.getInstance().getCanvas("WidgetCanvas")).pointerY + widgetCanvas.scrollStepY < widgetCanvas.height) {
                widgetCanvas.pointerY += widgetCanvas.scrollStepY;
            } else if (widgetCanvas.overflow) {
                widgetCanvas.curOffsetY -= widgetCanvas.scrollStepY;
            }
        } else {
            final String pageDownAction;
            if (((pageDownAction = this.manager.getCurrentPage().keyDown) != null)) {
                TemplateEngine.executeActions(pageDownAction);
            }
        }
    }

    public final void onItemSelected(final MenuItem menuItem) {
    }

    public final void onFocus() {
    }

    public final void onKeyEvent(final int n) {
    }

    /**
     * The three modes are checked in the same priority order as keyUp.
     */
    public final void keyFire() {
        if (this.page.menuOpen) {
            // The selected menu item's "value" names an element whose "actionobj" holds the script
            // to run. The menu then closes and the selection resets to 0.
            final String param = TemplateEngine.findElement(((ParamMap) this.page.menuItems.elementAt(this.page.selectedIndex)).getParam("value")).getParam("actionobj");
            TemplateEngine.executeActions(param);
            this.page.menuOpen = false;
            this.page.selectedIndex = 0;
        } else if (this.page.template.equals("browser")) {
            if (this.activeAction != null) {
                // listObjRefName holds the hovered row's token, stored by paintBox, so a
                // "!{listitem" action resolves against that row.
                final String param2 = this.activeAction.getParam("listObjRefName");
                String s;
                if ((s = this.activeAction.getParam("action")) != null && s.startsWith("!{listitem")) {
                    s = TemplateEngine.resolveReference(s, param2);
                }
                if (s != null) {
                    // An action is wrapped only when it neither starts with "${" nor ends with
                    // "}", so "go" runs as "${go}".
                    if (!s.startsWith("${") && !s.endsWith("}")) {
                        s = "${" + s + "}";
                    }
                    TemplateEngine.executeActions(s);
                }
            }
        } else {
            final String selectAction;
            if (((selectAction = this.manager.getCurrentPage().keyFire) != null)) {
                TemplateEngine.executeActions(selectAction);
            }
        }
    }

    /**
     * Runs the page's left soft key actions, skipping both null and empty strings.
     */
    public final void softLeft() {
        final String value;
        if (((value = this.manager.getCurrentPage().keyLeftSoft) != null) && !value.equals("")) {
            TemplateEngine.executeActions(value);
        }
    }

    /**
     * With the menu open this key only closes it and resets the selection and bar direction;
     * otherwise it asks MainController to show the exit dialog.
     */
    public final void softRight() {
        if (this.page.menuOpen) {
            this.page.menuOpen = false;
            this.page.selectedIndex = 0;
            this.scrollingUp = false;
        } else {
            MainController.getInstance().showDialog(1, "Exit Widget ?", "", 21);
        }
    }

    /**
     * Hides the canvas and clears the shared GameState held by the singleton.
     */
    public final void onDestroy() {
        this.visible = false;
        GameState.getInstance().clearState();
    }

    public final void onBlur() {
    }

    /**
     * Sizes the canvas to the navigator's screen, then offsets it by half the leftover space in
     * each direction.
     */
    public final void centerOnScreen() {
        this.setSize(this.navigator.screenWidth, this.navigator.screenHeight);
        this.setPosition((this.navigator.screenWidth - this.width) / 2, (this.navigator.screenHeight - this.height) / 2);
    }

    /**
     * Shrinks the canvas to a 40x40 tile at the navigator's current screen position, as paint does
     * when the canvas is not current.
     */
    public final void placeAtCursor() {
        this.setSize(40, 40);
        this.slotX = this.navigator.screenX;
        this.slotY = this.navigator.screenY;
        this.setPosition(this.slotX, this.slotY);
    }

    /**
     * Draws the whole page while this canvas is current; otherwise it draws only its icon in the
     * navigator's next slot.
     */
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        if (this.isCurrent()) {
            // Cleared so that only the containsPointer hits made during this frame decide whether
            // activeAction survives to the next frame.
            this.hitFlag = false;
            graphics.setClip(this.x, this.y, this.width, this.height);
            // Clears the canvas area to white (0xFFFFFF) before the background is drawn.
            graphics.setColor(16777215);
            graphics.fillRect(this.x, this.y, this.width, this.height);
            // Re-read on every frame so that a gotopage run from the menu is shown on the next
            // paint.
            this.page = this.manager.getCurrentPage();
            // Captured at the start of the frame. The flag is cleared at the end only if it was
            // already set now, so a listing that sets it during this frame leaves it set for the
            // next frame's paintText calls.
            final boolean needsRelayout = this.page.needsRelayout;
            if (this.background != null) {
                graphics.drawImage(this.background, this.x, this.y, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setColor(this.backgroundColor);
                graphics.fillRect(this.x, this.y, this.width, this.height);
            }
            // The running layout y starts at the scroll offset; each painter returns the y for the
            // next element.
            int curOffsetY = this.curOffsetY;
            int i = 0;
            while (i < this.itemCount) {
                this.hasInteractive = false;
                final ParamMap paramMap = (ParamMap) this.items.elementAt(i);
                // The bounce step runs only when "animate" is "bounce" and "animstate" is "start".
                final String s3 = (String) paramMap.params.get("animate");
                String s4;
                if (s3 != null && (s4 = (String) paramMap.params.get("animstate")) != null && s4.equals("start") && s3.equals("bounce")) {
                    // bounce animation: move one step and reverse direction at the edges
                    final int n4 = this.height;
                    final int n3 = this.width;
                    int parseInt5 = 0;
                    int parseInt6 = 0;
                    int n6 = 1;
                    int n7 = 1;
                    int parseInt7 = 1;
                    int parseInt8 = 1;
                    final String s5 = (String) paramMap.params.get("posx");
                    final String s6 = (String) paramMap.params.get("posy");
                    final String s7 = (String) paramMap.params.get("dirx");
                    final String s8 = (String) paramMap.params.get("diry");
                    final String s9 = (String) paramMap.params.get("width");
                    final String s10 = (String) paramMap.params.get("height");
                    if (s5 != null) {
                        parseInt5 = Integer.parseInt(s5);
                    }
                    if (s6 != null) {
                        parseInt6 = Integer.parseInt(s6);
                    }
                    // Stored dirx/diry take precedence, so the direction carries from frame to
                    // frame. The first time, "direction" is read, and it must be present when
                    // either is missing; an unrecognised name leaves both at 1.
                    if (s7 != null && s8 != null) {
                        n6 = Integer.parseInt(s7);
                        n7 = Integer.parseInt(s8);
                    } else {
                        final String s11 = (String) paramMap.params.get("direction");
                        if (s11.equals("up")) {
                            n6 = 0;
                            n7 = -1;
                        } else if (s11.equals("down")) {
                            n6 = 0;
                            n7 = 1;
                        } else if (s11.equals("left")) {
                            n6 = -1;
                            n7 = 0;
                        } else if (s11.equals("right")) {
                            n6 = 1;
                            n7 = 0;
                        } else if (s11.equals("up-left")) {
                            n6 = -1;
                            n7 = -1;
                        } else if (s11.equals("up-right")) {
                            n6 = 1;
                            n7 = -1;
                        } else if (s11.equals("down-left")) {
                            n6 = -1;
                            n7 = 1;
                        } else if (s11.equals("down-right")) {
                            n6 = 1;
                            n7 = 1;
                        }
                    }
                    if (s9 != null) {
                        parseInt7 = Integer.parseInt(s9);
                    }
                    if (s10 != null) {
                        parseInt8 = Integer.parseInt(s10);
                    }
                    // Edges are checked before the step against the canvas size: with width 240,
                    // an element 20 wide at posx 220 moving right gives 220 + 20 >= 240, so dirx
                    // becomes -1 and posx becomes 219.
                    if (parseInt5 <= 0 || parseInt5 + parseInt7 >= n3) {
                        n6 = -n6;
                    }
                    if (parseInt6 <= 0 || parseInt6 + parseInt8 >= n4) {
                        n7 = -n7;
                    }
                    // The new position and direction are written back as strings so paintText or
                    // paintImage draw at them and the next frame continues from them.
                    final int n8 = parseInt5 + n6;
                    final int n9 = parseInt6 + n7;
                    paramMap.setString("posx", String.valueOf(n8));
                    paramMap.setString("posy", String.valueOf(n9));
                    paramMap.setString("dirx", String.valueOf(n6));
                    paramMap.setString("diry", String.valueOf(n7));
                }
                // The bounce step happens before this visibility test, so a hidden element keeps
                // moving.
                if (TemplateEngine.evaluateCondition(paramMap, null)) {
                    final String subtitle2;
                    if (((subtitle2 = paramMap.subtitle).equals("span"))) {
                        // Sets the font that paintText measures and wraps with before it picks its
                        // own drawing font from "style".
                        graphics.setFont(UiTheme.smallFont);
                        curOffsetY = this.paintText(paramMap, curOffsetY, "", graphics);
                    } else if (subtitle2.equals("img") || subtitle2.equals("image")) {
                        curOffsetY = this.paintImage(paramMap, curOffsetY, null, graphics);
                    } else if (subtitle2.equals("listing")) {
                        this.hasInteractive = true;
                        // Every frame that draws a listing sets the relayout flag, so the text in
                        // list rows is rebuilt on the following frame.
                        this.page.needsRelayout = true;
                        final String list = (String) paramMap.params.get("list");
                        int top = curOffsetY;
                        final String startY;
                        if ((startY = (String) paramMap.params.get("starty")) != null) {
                            // An explicit starty places the list at that y plus the scroll offset
                            // instead of at the running offset.
                            top = Integer.parseInt(startY) + this.curOffsetY;
                        }
                        int listHeight = 0;
                        final String heightValue;
                        if ((heightValue = (String) paramMap.params.get("height")) != null) {
                            listHeight = Integer.parseInt(heightValue);
                        }
                        // The height is clamped to the room left below the list's top: with height
                        // 320, y 0 and top 200, a requested 150 becomes 120 and is stored back.
                        if (listHeight > this.height - (top - this.y)) {
                            listHeight = this.height - (top - this.y);
                            paramMap.params.put("height", String.valueOf(listHeight));
                        }
                        Vector contentDiv;
                        // Row tokens are cached on the element as contentDiv and rebuilt only when
                        // missing or when the manager marks the lists dirty.
                        if ((contentDiv = (Vector) paramMap.params.get("contentDiv")) == null || this.manager.listsDirty) {
                            Vector listItems = new Vector();
                            Vector parsed;
                            // Only a "${" reference yields rows. Otherwise nothing is cached, the
                            // list draws no rows, and the lookup repeats on every frame.
                            if (!list.startsWith("${")) {
                                parsed = null;
                            } else {
                                final ParamMap listModel = TemplateEngine.findElement(list);
                                final String itemsValue;
                                // "listitems" must start with "#["; the text after those two
                                // characters is split into the row tokens.
                                if ((itemsValue = (String) listModel.params.get("listitems")) != null && itemsValue.startsWith("#[")) {
                                    listItems = TemplateEngine.splitTokens(itemsValue.substring(2), true);
                                }
                                // the last token is the closing part of the list
                                if (listItems.size() > 0) {
                                    listItems.removeElementAt(listItems.size() - 1);
                                }
                                parsed = listItems;
                            }
                            contentDiv = parsed;
                            if (parsed != null) {
                                paramMap.params.put("contentDiv", contentDiv);
                                // The shared flag is cleared after the first rebuild, so a later
                                // listing in the same frame that already has cached rows keeps
                                // them.
                                this.manager.listsDirty = false;
                            }
                        }
                        String s15;
                        if ((s15 = (String) paramMap.params.get("list-style")) == null) {
                            // Lists default to freestyle; a style name that matches none of the
                            // four branches draws no rows.
                            s15 = "freestyle";
                        }
                        // Rows are clipped to the list area shrunk by padding, starting from x 0.
                        final int clipY = top + this.padding;
                        final int clipWidth = this.width - (this.padding << 1);
                        final int clipHeight = listHeight - (this.padding << 1);
                        // curry, maintained by paintBox, is the scrolled y of the first row;
                        // without it the rows start at the list's top.
                        final String curry = paramMap.getParam("curry");
                        int n15 = top;
                        if (curry != null) {
                            n15 = Integer.parseInt(curry) + this.curOffsetY;
                        }
                        final int startOffset = curOffsetY;
                        graphics.setClip(0, clipY, clipWidth, clipHeight);
                        final int size = contentDiv == null ? 0 : contentDiv.size();
                        // Each row painter returns the y where the next row begins.
                        for (int j = 0; j < size; ++j) {
                            final String s17 = (String) contentDiv.elementAt(j);
                            if (s15.equals("doublelargestyle")) {
                                n15 = this.paintThreeLineRow(paramMap, s17, n15, j, graphics);
                            } else if (s15.equals("singlelargestyle")) {
                                n15 = this.paintIconRow(paramMap, s17, n15, j, graphics);
                            } else if (s15.equals("doublestyle")) {
                                n15 = this.paintTwoLineRow(paramMap, s17, n15, j, graphics);
                            } else if (s15.equals("freestyle")) {
                                n15 = this.paintFreestyleRow(paramMap, s17, n15, graphics);
                            }
                        }
                        graphics.setClip(this.x, this.y, this.width, this.height);
                        // The next element starts one list height below where this list began in
                        // the running layout: an offset of 40 with a height of 100 and padding 0
                        // gives 140.
                        curOffsetY = startOffset + clipHeight;
                    } else if (subtitle2.equals("form")) {
                        this.hasInteractive = true;
                        curOffsetY = this.paintForm(paramMap, curOffsetY, graphics);
                    }
                }
                ++i;
            }
            // Set from the final layout offset; keyDown scrolls the content only while this is
            // true.
            if (curOffsetY > this.height) {
                this.overflow = true;
            } else {
                this.overflow = false;
            }
            // Browser mode draws the pointer as a black cross: a 6x2 bar and a 2x6 bar around
            // pointerX, pointerY.
            if (this.page.template.equals("browser")) {
                graphics.setColor(0);
                graphics.fillRect(this.pointerX - 2, this.pointerY, 6, 2);
                graphics.fillRect(this.pointerX, this.pointerY - 2, 2, 6);
            }
            // The menu is drawn after all content so that it covers it.
            if (this.page.menuOpen) {
                this.paintMenu(graphics);
            }
            // The clip is widened to the whole screen so that later drawing outside this canvas is
            // not cut off.
            graphics.setClip(0, 0, this.navigator.screenWidth, this.navigator.screenHeight);
            // onLoad runs once, after the first full paint of the page; the flag is cleared before
            // the actions run.
            if (this.page.hasOnLoad) {
                this.page.hasOnLoad = false;
                if (this.page.onLoad != null) {
                    TemplateEngine.executeActions(this.page.onLoad);
                }
            }
            // Without a hit this frame, nothing stays active, so keyFire does nothing in browser
            // mode.
            if (!this.hitFlag) {
                this.activeAction = null;
            }
            if (needsRelayout) {
                this.page.needsRelayout = false;
            }
            // Pending GameState instant actions run once, after the canvas's first current paint,
            // and are then cleared from the shared state.
            if (!this.initialized) {
                this.initialized = true;
                if (GameState.getInstance().instant != null) {
                    TemplateEngine.executeActions(GameState.getInstance().instant);
                    GameState.getInstance().instant = null;
                }
            }
        } else {
            // When not current, the canvas moves to the navigator's slot, advances the slot for
            // the next icon, shrinks to 40x40 and draws its icon inset by 8.
            this.slotX = this.navigator.screenX;
            this.slotY = this.navigator.screenY;
            this.setPosition(this.slotX, this.slotY);
            this.navigator.nextIconSlot();
            this.setSize(40, 40);
            graphics.drawImage(this.icon, this.x + 8, this.y + 8, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Edges are excluded by the strict comparisons: for x 10 and width 20, only pointerX 11 to 29
     * counts. A hit also sets hitFlag for the frame.
     */
    private boolean containsPointer(final int x, final int y, final int width, final int height) {
        boolean hitFlag = false;
        if (x < this.pointerX && x + width > this.pointerX && y < this.pointerY && y + height > this.pointerY) {
            hitFlag = true;
            this.hitFlag = true;
        }
        return hitFlag;
    }

    /**
     * Draws a form box at the running offset, or at starty with scrolling, then each field from
     * formObjects stacked from curry or the content top. It returns the running offset plus the
     * content height.
     */
    private int paintForm(final ParamMap paramMap, final int n, final Graphics graphics) {
        int n2 = 0;
        final int x = this.x;
        int n3 = n + this.y;
        final String s;
        if ((s = (String) paramMap.params.get("starty")) != null) {
            n3 = Integer.parseInt(s) + this.y + this.curOffsetY;
        }
        // The height is clamped to the space left below the form's top, as for listings, and
        // stored back.
        if (paramMap.params.containsKey("height")) {
            n2 = Integer.parseInt((String) paramMap.params.get("height"));
        }
        if (n2 > this.height - (n3 - this.y)) {
            n2 = this.height - (n3 - this.y);
            paramMap.params.put("height", String.valueOf(n2));
        }
        ParamMap paramMap2;
        // The data model named by "ref" is looked up once and cached as refModel. Field values are
        // read from it under each field's ref1 key.
        if ((paramMap2 = (ParamMap) paramMap.params.get("refModel")) == null) {
            paramMap2 = TemplateEngine.findElement((String) paramMap.params.get("ref"));
            paramMap.params.put("refModel", paramMap2);
        }
        // A border color fills the whole form rectangle and sets padding to 3, so the inset
        // content leaves a 3 pixel frame. A "#rrggbb" value is parsed once and then stored without
        // its "#".
        if (paramMap.params.containsKey("bordercolor")) {
            final String s2;
            int n4;
            if ((s2 = (String) paramMap.params.get("bordercolor")).startsWith("#")) {
                n4 = TemplateEngine.parseHexColor(s2);
                paramMap.params.put("bordercolor", s2.substring(1));
            } else {
                n4 = Integer.parseInt((String) paramMap.params.get("bordercolor"), 16);
            }
            graphics.setColor(n4);
            graphics.fillRect(x, n3, this.width, n2);
            this.padding = 3;
        }
        // The content rectangle is derived from the padding: x 0, top 50, width 240, height 100
        // and padding 3 give 3, 53, 234, 94.
        this.contentX = x + this.padding;
        this.contentY = n3 + this.padding;
        this.contentWidth = this.width - (this.padding << 1);
        this.contentHeight = n2 - (this.padding << 1);
        if (paramMap.params.containsKey("bgcolor")) {
            final String s3;
            int n5;
            if ((s3 = (String) paramMap.params.get("bgcolor")).startsWith("#")) {
                n5 = TemplateEngine.parseHexColor(s3);
                paramMap.params.put("bgcolor", s3.substring(1));
                graphics.setColor(n5);
            } else {
                n5 = Integer.parseInt((String) paramMap.params.get("bgcolor"), 16);
                graphics.setColor(n5);
            }
            graphics.fillRect(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
        }
        String param3;
        // A leading "#" is stripped from "barcolor" and the bare hex is stored back on the form,
        // where paintBox falls back to it for highlighted fields.
        if ((param3 = (String) paramMap.params.get("barcolor")) != null) {
            if (param3.startsWith("#")) {
                param3 = param3.substring(1);
                paramMap.params.put("barcolor", param3);
            }
            Integer.parseInt(param3, 16);
        }
        // As for listings, curry, which paintBox moves when the highlighted field nears an edge,
        // sets where the first field is drawn.
        final String curry = paramMap.getParam("curry");
        int n9 = this.contentY;
        if (curry != null) {
            n9 = Integer.parseInt(curry) + this.curOffsetY;
        }
        graphics.setClip(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
        final Vector vector3;
        if ((vector3 = (Vector) paramMap.params.get("formObjects")) != null) {
            final int n10 = vector3.size();
            for (int i = 0; i < n10; ++i) {
                final ParamMap field = (ParamMap) vector3.elementAt(i);
                // ref1 is derived once per field: ".name" gives "name", and a "${" reference gives
                // the text after its first dot, trimmed.
                if (!field.params.containsKey("ref1")) {
                    final String s4;
                    if ((s4 = (String) field.params.get("ref")).startsWith(".")) {
                        field.params.put("ref1", s4.substring(1));
                    } else if (s4.startsWith("${")) {
                        field.params.put("ref1", s4.substring(s4.indexOf(".") + 1).trim());
                    }
                }
                // Each branch returns or advances the y for the next field; fields of any other
                // type add only the margin.
                if (field.subtitle.equals("input")) {
                    n9 = this.paintInputField(i, n9, field, paramMap2, paramMap, graphics, false);
                } else if (field.subtitle.equals("secret")) {
                    n9 = this.paintInputField(i, n9, field, paramMap2, paramMap, graphics, true);
                } else if (field.subtitle.equals("submit")) {
                    // A submit button is a box one bold line plus 10 pixels tall, with its label
                    // on a light grey (0xCCCCCC) patch.
                    final int lineHeight = UiTheme.mediumBoldFont.getHeight() + 10;
                    final int n11 = this.contentX + this.margin;
                    this.paintBox(field, paramMap, "", i, n11, n9, this.contentWidth - (this.margin << 1), lineHeight, graphics, true);
                    graphics.setFont(UiTheme.mediumFont);
                    final String s5 = (String) field.params.get("value");
                    final int stringWidth = graphics.getFont().stringWidth(s5);
                    // The label is centred in the content width from the box's left edge: with
                    // contentWidth 234 and text 60 wide, it starts 87 pixels right of n11.
                    final int n12 = n11 + (this.contentWidth - stringWidth) / 2;
                    graphics.setColor(13421772);
                    graphics.fillRect(n12 - this.margin, n9 + this.margin, stringWidth + this.margin, lineHeight - (this.margin << 1));
                    graphics.setColor(0);
                    graphics.drawString(s5, n12, n9 + (this.margin << 1), 4 | 16);
                    n9 += lineHeight;
                } else if (field.subtitle.equals("select")) {
                    // The select shows the "label" of the option element named by the model's
                    // value, or an empty string when either the value or the option is missing.
                    final int n13 = this.contentX + this.margin;
                    final int n14 = this.contentWidth - (this.margin << 1);
                    final String param5 = paramMap2.getParam((String) field.params.get("ref1"));
                    String label = "";
                    final ParamMap option;
                    if (param5 != null && (option = TemplateEngine.findElement(param5)) != null) {
                        label = option.getParam("label");
                    }
                    if (label == null) {
                        label = "";
                    }
                    TemplateEngine.inheritClassAttributes(field);
                    // The box holds a label line of n15 plus n16 + 10 pixels; below the label, a
                    // white field n15 tall has a black square with a white inner square at its
                    // right end.
                    final int n16 = UiTheme.mediumBoldFont.getHeight();
                    final int n15 = n16 + 6;
                    this.paintBox(field, paramMap, "", i, n13, n9, n14, n15 + n16 + 10, graphics, true);
                    field.setString("posx", String.valueOf(n13 + 5));
                    n9 = this.paintText(field, n9, null, graphics) + 2;
                    graphics.setColor(TemplateEngine.parseHexColor("#ffffff"));
                    graphics.fillRect(n13 + 5, n9, n14 - 10, n15);
                    graphics.setColor(TemplateEngine.parseHexColor("#000000"));
                    graphics.drawRect(n13 + 5, n9, n14 - 10, n15);
                    graphics.setColor(TemplateEngine.parseHexColor("#000000"));
                    graphics.fillRect(n13 + n14 - 5 - n15, n9, n15, n15);
                    graphics.setColor(TemplateEngine.parseHexColor("#ffffff"));
                    graphics.fillRect(n13 + n14 - 5 - n15 + n15 / 4, n9 + n15 / 4, n15 / 2, n15 / 2);
                    graphics.setColor(TemplateEngine.parseHexColor("#000000"));
                    graphics.drawRect(n13 + n14 + 5, n9, this.width - 10, n15);
                    graphics.drawString(label, n13 + 10, n9 + (n15 - n16) / 2, 4 | 16);
                    n9 += n15 + 4;
                } else if (field.subtitle.equals("checkbox")) {
                    // A checkbox is checked only when the model value is exactly "true"; the tick
                    // is two yellow lines inside a double black frame.
                    boolean b = false;
                    final int lineHeight2 = UiTheme.mediumBoldFont.getHeight() + 10;
                    final int n17 = this.contentX + this.margin;
                    final int n18 = this.contentWidth - (this.margin << 1);
                    final String param6;
                    if ((param6 = paramMap2.getParam((String) field.params.get("ref1"))) != null && param6.equals("true")) {
                        b = true;
                    }
                    TemplateEngine.inheritClassAttributes(field);
                    final int height = graphics.getFont().getHeight();
                    // Centres the font-height square vertically within the line, less 5 pixels.
                    final int n19 = (lineHeight2 - 5 - height) / 2;
                    this.paintBox(field, paramMap, "", i, n17, n9, n18, lineHeight2, graphics, true);
                    graphics.setColor(TemplateEngine.parseHexColor("#000000"));
                    graphics.drawRect(n17 + 4, n19 + n9 + 2, height, height);
                    graphics.drawRect(n17 + 3, n19 + n9 + 1, height + 2, height + 2);
                    if (b) {
                        graphics.setColor(TemplateEngine.parseHexColor("#ffff00"));
                        graphics.drawLine(n17 + 4, n19 + n9 + 2 + height / 2, n17 + 4 + height / 2, n19 + n9 + 2 + height);
                        graphics.drawLine(n17 + 4 + height / 2, n19 + n9 + 2 + height, n17 + 4 + height, n19 + n9 + 2);
                    }
                    // The label starts 8 pixels past the square's right edge.
                    field.setString("posx", String.valueOf(n17 + height + 4 + 4));
                    this.paintText(field, n9 + 2, null, graphics);
                    n9 += lineHeight2;
                }
                n9 += this.margin;
            }
        }
        graphics.setClip(this.x, this.y, this.width, this.height);
        // The next element starts one content height below the running offset passed in, even when
        // starty placed the form elsewhere.
        return n + this.contentHeight;
    }

    /**
     * Draws one list child for a row: the element's condition is evaluated against the row token,
     * text and images are dispatched, and any other subtitle leaves y unchanged.
     */
    private int paintTextBlock(final ParamMap paramMap, final String s, int n, final Graphics graphics) {
        if (TemplateEngine.evaluateCondition(paramMap, s)) {
            final String subtitle;
            if (((subtitle = paramMap.subtitle).equals("span") || subtitle.equals("maintext") || subtitle.equals("secondarytext"))) {
                n = this.paintText(paramMap, n, s, graphics);
            } else if (subtitle.equals("img") || subtitle.equals("image") || subtitle.equals("icon")) {
                n = this.paintImage(paramMap, n, s, graphics);
            }
        }
        return n;
    }

    /**
     * Freestyle rows stack every child of "listObjects" in order, each resolved against the row
     * token s.
     */
    private int paintFreestyleRow(final ParamMap paramMap, final String s, int n, final Graphics graphics) {
        final Vector vector = (Vector) paramMap.params.get("listObjects");
        final int size = vector.size();
        for (int i = 0; i < size; ++i) {
            n = this.paintTextBlock((ParamMap) vector.elementAt(i), s, n, graphics);
        }
        return n;
    }

    /**
     * Uses the last "maintext" and "secondarytext" children, and both must exist. The row box is
     * two font lines plus 2 pixels tall, so a 12 pixel font gives 26.
     */
    private int paintTwoLineRow(final ParamMap paramMap, final String s, final int n, final int n2, final Graphics graphics) {
        final Vector vector = (Vector) paramMap.params.get("listObjects");
        final int size = vector.size();
        ParamMap paramMap2 = null;
        ParamMap paramMap3 = null;
        for (int i = 0; i < size; ++i) {
            final ParamMap paramMap4;
            if (((paramMap4 = (ParamMap) vector.elementAt(i)).subtitle.equals("maintext"))) {
                paramMap2 = paramMap4;
            } else if (paramMap4.subtitle.equals("secondarytext")) {
                paramMap3 = paramMap4;
            }
        }
        final int n3 = (graphics.getFont().getHeight() << 1) + 2;
        this.paintBox(paramMap, paramMap, s, n2, this.x, n, this.width, n3, graphics, false);
        paramMap2.setString("posx", String.valueOf(2));
        final int n4 = this.paintTextBlock(paramMap2, s, n, graphics);
        paramMap3.setString("posx", String.valueOf(4));
        // The secondary text is placed 2 pixels below the y that the main text returned; paintText
        // adds curOffsetY to this posy.
        paramMap3.setString("posy", String.valueOf(n4 + 2));
        return this.paintTextBlock(paramMap3, s, n, graphics);
    }

    /**
     * Lays out an icon with a bold main line and an italic second line beside it. The row height
     * is the icon's "height" but at least two lines plus 2; an icon without a height is given
     * 20x20.
     */
    private int paintThreeLineRow(final ParamMap paramMap, final String s, final int n, final int n2, final Graphics graphics) {
        final Vector vector = (Vector) paramMap.params.get("listObjects");
        final int size = vector.size();
        ParamMap paramMap2 = null;
        ParamMap paramMap5 = null;
        ParamMap paramMap3 = null;
        for (int i = 0; i < size; ++i) {
            final ParamMap paramMap4;
            if (((paramMap4 = (ParamMap) vector.elementAt(i)).subtitle.equals("maintext"))) {
                paramMap2 = paramMap4;
            } else if (paramMap4.subtitle.equals("secondarytext")) {
                paramMap5 = paramMap4;
            } else if (paramMap4.subtitle.equals("icon")) {
                paramMap3 = paramMap4;
            }
        }
        final String s2 = (String) paramMap3.params.get("height");
        final int n4 = (graphics.getFont().getHeight() << 1) + 2;
        int n3 = 0;
        if (s2 != null) {
            if ((n3 = Integer.parseInt(s2)) < n4) {
                n3 = n4;
            }
        } else {
            paramMap3.setString("width", "20");
            paramMap3.setString("height", "20");
        }
        this.paintBox(paramMap, paramMap, s, n2, this.x, n, this.width, n3, graphics, false);
        // paintImage may overwrite the icon's width and height with the loaded image's size, so
        // the size read next reflects what was drawn.
        final int n5 = this.paintTextBlock(paramMap3, s, n, graphics);
        final int n6 = Integer.parseInt(paramMap3.getParam("width"));
        final int int1 = Integer.parseInt(paramMap3.getParam("height"));
        // The two text lines are centred against the icon: an icon 40 high with a 12 pixel font
        // gives (40 - 26) / 2 = 7, so the main line sits 7 pixels below the row top.
        final int n7 = (int1 - n4) / 2 + n;
        paramMap2.setString("posx", String.valueOf(n6 + 2 + this.x));
        paramMap2.setString("posy", String.valueOf(n7));
        graphics.setFont(UiTheme.smallBoldFont);
        this.paintTextBlock(paramMap2, s, n, graphics);
        final int n8 = n7 + graphics.getFont().getHeight() + 2;
        paramMap5.setString("posx", String.valueOf(n6 + 4 + this.x));
        paramMap5.setString("posy", String.valueOf(n8));
        graphics.setFont(UiTheme.smallItalicFont);
        final int n9 = this.paintTextBlock(paramMap5, s, n, graphics);
        final int result;
        // The row ends at the lower of the icon's bottom and the secondary text's bottom.
        if (n5 > n9) {
            result = n5;
        } else {
            result = n9;
        }
        return result;
    }

    /**
     * Like the three-line row but with a single main line. The icon must have width and height
     * once painted, and the row height is 0 when the icon declares no height.
     */
    private int paintIconRow(final ParamMap paramMap, final String s, final int n, final int n2, final Graphics graphics) {
        final Vector vector = (Vector) paramMap.params.get("listObjects");
        final int size = vector.size();
        ParamMap paramMap2 = null;
        ParamMap paramMap3 = null;
        for (int i = 0; i < size; ++i) {
            final ParamMap paramMap4;
            if (((paramMap4 = (ParamMap) vector.elementAt(i)).subtitle.equals("maintext"))) {
                paramMap2 = paramMap4;
            } else if (paramMap4.subtitle.equals("icon")) {
                paramMap3 = paramMap4;
            }
        }
        final int n3 = (graphics.getFont().getHeight() << 1) + 2;
        final String s2 = paramMap3.getParam("height");
        int rowHeight = 0;
        if (s2 != null && (rowHeight = Integer.parseInt(s2)) < n3) {
            rowHeight = n3;
        }
        this.paintBox(paramMap, paramMap, s, n2, this.x, n, this.width, rowHeight, graphics, false);
        final int n4 = this.paintTextBlock(paramMap3, s, n, graphics);
        final int int2 = Integer.parseInt(paramMap3.getParam("width"));
        final int n5 = (Integer.parseInt(paramMap3.getParam("height")) - n3) / 2 + n;
        // The text x is icon width + 2 without the canvas x added, unlike the three-line row.
        paramMap2.setString("posx", String.valueOf(int2 + 2));
        paramMap2.setString("posy", String.valueOf(n5));
        final int n6 = this.paintTextBlock(paramMap2, s, n, graphics);
        final int result;
        if (n4 > n6) {
            result = n4;
        } else {
            result = n6;
        }
        return result;
    }

    /**
     * Draws a text element and returns the y for the next one. The x comes from posx; the y comes
     * from posy plus scroll, or from the running y. Lines are wrapped to "width" and cached, align
     * and valign override the position, and the element's box is hit-tested when it carries
     * actions.
     */
    private int paintText(final ParamMap paramMap, int y, final String s, final Graphics graphics) {
        int n = y;
        int int1 = 0;
        final String text;
        if ((text = TemplateEngine.resolveText((String) paramMap.params.get("posx"), true)) != null) {
            int1 = Integer.parseInt(text);
        }
        final String text2;
        if ((text2 = TemplateEngine.resolveText((String) paramMap.params.get("posy"), true)) != null) {
            n = Integer.parseInt(text2) + this.curOffsetY;
        }
        int parseInt = 0;
        // "color" is parsed as bare hex; prepareElement has already stripped the first character
        // of values 7 or more long.
        if (paramMap.params.containsKey("color")) {
            parseInt = Integer.parseInt((String) paramMap.params.get("color"), 16);
        }
        final String param = paramMap.getParam("width");
        int parseInt2 = 0;
        if (param != null) {
            parseInt2 = Integer.parseInt(param);
        }
        Vector wrapText2 = (Vector) paramMap.params.get("contentLines");
        // A default height of one line of the current font is stored the first time.
        if (!paramMap.params.containsKey("height")) {
            paramMap.params.put("height", String.valueOf(graphics.getFont().getHeight()));
        }
        // Lines are rebuilt when not cached or when the page needs a relayout. The token split of
        // "value" is cached in contentDiv and never rebuilt.
        if (wrapText2 == null || this.page.needsRelayout) {
            final String value = (String) paramMap.params.get("value");
            Vector wrapText;
            if (((wrapText = (Vector) paramMap.params.get("contentDiv")) == null)) {
                wrapText = TemplateEngine.splitTokens(value, false);
                paramMap.params.put("contentDiv", wrapText);
            }
            final StringBuffer sb = new StringBuffer();
            final int size = wrapText.size();
            for (int i = 0; i < size; ++i) {
                String s2;
                // "${" tokens and "!{listitem" row references are resolved on every rebuild; any
                // other token is used as literal text.
                if (((s2 = (String) wrapText.elementAt(i)).startsWith("${"))) {
                    s2 = TemplateEngine.resolveText(s2, true);
                } else if (s2.startsWith("!{listitem")) {
                    s2 = TemplateEngine.resolveReference(s2, s);
                }
                sb.append(s2);
            }
            final String string = sb.toString();
            // With a width, the text is wrapped and the lines cached. Without one, it stays a
            // single line whose measured width is used; because that line is not cached, it is
            // rebuilt on every frame.
            if (param != null) {
                wrapText2 = ImageUtils.wrapText(string, graphics.getFont(), parseInt2, parseInt2);
                paramMap.params.put("contentLines", wrapText2);
            } else {
                (wrapText2 = new Vector()).addElement(string);
                parseInt2 = graphics.getFont().stringWidth(string);
            }
        }
        final String param2 = paramMap.getParam("border");
        final String param3 = paramMap.getParam("bgcolor");
        final String param4 = paramMap.getParam("align");
        final String param5 = paramMap.getParam("valign");
        final int size2 = wrapText2.size();
        final int lineHeight = graphics.getFont().getHeight();
        // The block height is lines times line height: 3 lines of 12 pixels give 36.
        final int n5 = size2 * lineHeight;
        int n6 = int1;
        int n7 = n;
        // Block alignment positions the background, border and hit box; with x 0, width 240 and a
        // text 100 wide, "center" gives 70.
        if (param4 != null) {
            if (param4.equals("left")) {
                n6 = this.x;
            } else if (param4.equals("center")) {
                n6 = this.x + (this.width - parseInt2) / 2;
            } else if (param4.equals("right")) {
                n6 = this.x + (this.width - parseInt2);
            }
        }
        if (param5 != null) {
            if (param5.equals("top")) {
                n7 = this.y;
            } else if (param5.equals("middle")) {
                n7 = this.y + (this.height - n5) / 2;
            } else if (param5.equals("bottom")) {
                n7 = this.y + (this.height - n5);
            }
        }
        // For "#rrggbb", the digits after the "#" give the fill color; the box extends one pixel
        // around the text block.
        if (param3 != null && param3.startsWith("#")) {
            String substring = param3;
            if (param3.length() > 6) {
                substring = param3.substring(1);
                paramMap.setString("bgColor", substring);
            }
            graphics.setColor(Integer.parseInt(substring, 16));
            graphics.fillRect(n6 - 1, n7 - 1, parseInt2 + 2, n5 + 2);
        }
        if (param2 != null && param2.startsWith("#")) {
            String substring2 = param2;
            if (param2.length() > 6) {
                substring2 = param2.substring(1);
                paramMap.setString("borderColor", substring2);
            }
            graphics.setColor(Integer.parseInt(substring2, 16));
            graphics.drawRect(n6 - 1, n7 - 1, parseInt2 + 2, n5 + 2);
        }
        final String param6;
        // Wrapping and line height above used the font current on entry; this font is used for
        // drawing and for each line's width.
        if ((param6 = paramMap.getParam("style")) != null) {
            if ("bold".equals(param6)) {
                graphics.setFont(UiTheme.mediumBoldFont);
            } else if ("italic".equals(param6)) {
                graphics.setFont(UiTheme.smallItalicFont);
            } else {
                graphics.setFont(UiTheme.smallFont);
            }
        } else {
            graphics.setFont(UiTheme.smallFont);
        }
        for (int j = 0; j < size2; ++j) {
            final String s3 = (String) wrapText2.elementAt(j);
            final int stringWidth = graphics.getFont().stringWidth(s3);
            // When no width is known yet, the first line's drawn width becomes the block width.
            if (parseInt2 == 0) {
                parseInt2 = stringWidth;
            }
            // Each line is aligned by its own width, so centred lines of different lengths start
            // at different x.
            if (param4 != null) {
                if (param4.equals("left")) {
                    int1 = this.x;
                } else if (param4.equals("center")) {
                    int1 = this.x + (this.width - stringWidth) / 2;
                } else if (param4.equals("right")) {
                    int1 = this.x + (this.width - stringWidth);
                }
            }
            if (param5 != null) {
                if (param5.equals("top")) {
                    n = this.y;
                } else if (param5.equals("middle")) {
                    n = this.y + (this.height - graphics.getFont().getHeight()) / 2;
                } else if (param5.equals("bottom")) {
                    n = this.y + (this.height - graphics.getFont().getHeight());
                }
            }
            graphics.setColor(parseInt);
            graphics.drawString(s3, int1, n, 4 | 16);
            n += lineHeight;
        }
        if (param != null) {
            paramMap.setString("width", String.valueOf(parseInt2));
        }
        // The measured height is always stored, while the width is stored only when one was
        // declared.
        paramMap.setString("height", String.valueOf(n5));
        final String param7 = paramMap.getParam("oncollision");
        final String param8 = paramMap.getParam("ondeparture");
        // An element with actions gets a grey (0xCCCCCC) outline. Under the pointer it turns blue
        // (255) and becomes active, and oncollision runs only when nothing was active yet.
        // Outside, ondeparture runs whenever any element is active.
        if (paramMap.getParam("action") != null || param7 != null || param8 != null) {
            graphics.setColor(13421772);
            graphics.drawRect(n6 - 1, n7 - 1, parseInt2 + 2, n5 + 2);
            if (this.containsPointer(n6, n7, parseInt2, n5)) {
                if (param7 != null && this.activeAction == null) {
                    TemplateEngine.executeActions(param7);
                }
                graphics.setColor(255);
                graphics.drawRect(n6 - 1, n7 - 1, parseInt2 + 2, n5 + 2);
                this.activeAction = paramMap;
            } else if (param8 != null && this.activeAction != null) {
                TemplateEngine.executeActions(param8);
            }
        }
        final String param9;
        // With glue "y", y is left unchanged so the next element starts at the same y. Otherwise y
        // moves past the last line when posy was given, or down by the block height, and then by
        // any spacing.
        if (((param9 = paramMap.getParam("glue")) == null || !param9.equals("y"))) {
            if (text2 != null) {
                y = n;
            } else {
                y += n5;
            }
            final String param10;
            if ((param10 = paramMap.getParam("spacing")) != null) {
                y += Integer.parseInt(param10);
            }
        }
        return y;
    }

    /**
     * Draws an image and returns the next y. The x is posx from the canvas left, and the y is posy
     * plus scroll or the running y. The source is "value" or else "src", with references resolved;
     * when no image loads, nothing is drawn, but spacing still applies.
     */
    private int paintImage(final ParamMap paramMap, int n, final String s, final Graphics graphics) {
        int n2 = 0;
        int int1 = n;
        final String s2;
        // For an element whose posX is still -5000 the x position comes from "posx", which the
        // next check also reads.
        if (paramMap.posX == -5000 && (s2 = (String) paramMap.params.get("posx")) != null) {
            n2 = Integer.parseInt(s2);
        }
        final String s3;
        if ((s3 = (String) paramMap.params.get("posx")) != null) {
            n2 = Integer.parseInt(s3);
        }
        final String s4;
        if ((s4 = (String) paramMap.params.get("posy")) != null) {
            int1 = Integer.parseInt(s4) + this.curOffsetY;
        }
        boolean b2 = false;
        String resolveReference;
        if ((resolveReference = (String) paramMap.params.get("value")) == null) {
            resolveReference = (String) paramMap.params.get("src");
        }
        if (resolveReference.startsWith("${")) {
            resolveReference = TemplateEngine.resolveText(resolveReference, true);
        } else if (resolveReference.startsWith("!{listitem")) {
            b2 = true;
            resolveReference = TemplateEngine.resolveReference(resolveReference, s);
        }
        final Image image;
        if ((image = this.loadImage(resolveReference)) != null) {
            int n5 = n2 + this.x;
            final String param = paramMap.getParam("align");
            final String param2 = paramMap.getParam("valign");
            if (param != null) {
                if (param.equals("left")) {
                    n5 = this.x;
                } else if (param.equals("center")) {
                    n5 = this.x + (this.width - image.getWidth()) / 2;
                } else if (param.equals("right")) {
                    n5 = this.x + (this.width - image.getWidth());
                }
            }
            if (param2 != null) {
                if (param2.equals("top")) {
                    int1 = this.y;
                } else if (param2.equals("middle")) {
                    int1 = this.y + (this.height - image.getHeight()) / 2;
                } else if (param2.equals("bottom")) {
                    int1 = this.y + (this.height - image.getHeight());
                }
            }
            graphics.drawImage(image, n5, int1, Graphics.TOP | Graphics.LEFT);
            final String param3 = paramMap.getParam("width");
            final String param4 = paramMap.getParam("height");
            final int n6 = (param3 != null) ? Integer.parseInt(param3) : 0;
            final int n7 = (param4 != null) ? Integer.parseInt(param4) : 0;
            final int width = image.getWidth();
            final int height = image.getHeight();
            // A row image no larger than its declared box keeps the declared size: a 32x32 list
            // item image declared as 40x40 stays 40x40. Any other image records its real size.
            if (!b2 || width > n6 || height > n7) {
                paramMap.setString("height", String.valueOf(height));
                paramMap.setString("width", String.valueOf(width));
            }
            // y advances by the larger of the real and declared heights even with glue "y"; glue
            // only suppresses the spacing.
            n += height > n7 ? height : n7;
            // Inside lists and forms, paintBox does the hit testing, so images there never become
            // active themselves.
            if (!this.hasInteractive) {
                final String param5 = paramMap.getParam("oncollision");
                final String param6 = paramMap.getParam("ondeparture");
                if (paramMap.getParam("action") != null || param5 != null || param6 != null) {
                    if (this.containsPointer(n5, int1, width, height)) {
                        graphics.setColor(13421772);
                        graphics.drawRect(n5 - 1, int1 - 1, width + 2, height + 2);
                        if (param5 != null && this.activeAction == null) {
                            TemplateEngine.executeActions(param5);
                        }
                        graphics.setColor(255);
                        graphics.drawRect(n5 - 1, int1 - 1, width + 2, height + 2);
                        this.activeAction = paramMap;
                    } else if (param6 != null && this.activeAction != null) {
                        TemplateEngine.executeActions(param6);
                    }
                }
            }
        }
        final String param7;
        final String param8;
        if (((param7 = paramMap.getParam("glue")) == null || !param7.equals("y")) && (param8 = paramMap.getParam("spacing")) != null) {
            n += Integer.parseInt(param8);
        }
        return n;
    }

    /**
     * Draws a text field box two bold lines tall: the field's "value" as a caption, then a white
     * entry area showing the model's value under ref1, or an empty string when absent.
     */
    private int paintInputField(final int n, final int n2, final ParamMap paramMap, final ParamMap paramMap2, final ParamMap paramMap3, final Graphics graphics, final boolean b) {
        final int lineHeight = UiTheme.mediumBoldFont.getHeight() << 1;
        final int n3 = this.contentX + this.margin;
        final int n4 = this.contentWidth - (this.margin << 1);
        this.paintBox(paramMap, paramMap3, "", n, n3, n2, n4, lineHeight, graphics, true);
        final String s = (String) paramMap.params.get("ref1");
        final String s2 = (String) paramMap.params.get("value");
        final int n5 = n3 + this.margin + 2;
        graphics.setFont(UiTheme.smallFont);
        graphics.setColor(0);
        graphics.drawString(s2, n5, n2, 4 | 16);
        final int n7 = n2 + graphics.getFont().getHeight();
        graphics.setColor(16777215);
        graphics.fillRect(n5, n7, n4 - (this.margin << 1) - 4, graphics.getFont().getHeight() + this.margin);
        graphics.setColor(0);
        graphics.drawRect(n5 + 1, n7 + 1, n4 - (this.margin << 1) - 6, graphics.getFont().getHeight() + this.margin - 2);
        String s3;
        if ((s3 = (String) paramMap2.params.get(s)) == null) {
            s3 = "";
        }
        // A secret field shows one asterisk per character, so "abc" is shown as "***".
        if (b) {
            final int length = s3.length();
            String s4 = "";
            for (int i = 0; i < length; ++i) {
                s4 += "*";
            }
            graphics.drawString(s4, n5 + 4, n7, 4 | 16);
        } else {
            graphics.drawString(s3, n5 + 4, n7, 4 | 16);
        }
        return n2 + lineHeight;
    }

    /**
     * Prepares a newly shown page: it resets scrolling and the missing-image table, then picks the
     * background. A value resolving to "#..." becomes a fill color; any other value loads an image
     * from the widget's folder.
     */
    public final void loadContent() {
        this.curOffsetY = 0;
        this.missingImages.clear();
        this.backgroundName = this.manager.getCurrentPage().background;
        if (this.backgroundName != null) {
            final String text;
            if (((text = TemplateEngine.resolveText(this.backgroundName, true)).startsWith("#"))) {
                this.backgroundColor = TemplateEngine.parseHexColor(text);
                this.background = null;
            } else {
                this.background = ImageStore.getInstance().getImage("widgets/" + GameState.getInstance().widgetFolder + "/" + text);
            }
        }
        // Every top-level element inherits its class attributes and is prepared. The children in
        // its listObjects and formObjects are prepared too but do not inherit here; the form field
        // branches call inheritClassAttributes themselves.
        this.items = this.manager.getCurrentPage().getElements();
        this.itemCount = this.items.size();
        for (int i = 0; i < this.itemCount; ++i) {
            final ParamMap paramMap;
            TemplateEngine.inheritClassAttributes(paramMap = (ParamMap) this.items.elementAt(i));
            this.prepareElement(paramMap);
            final Vector vector;
            if ((vector = (Vector) paramMap.params.get("listObjects")) != null) {
                for (int size = vector.size(), n = 0; n < size; ++n) {
                    this.prepareElement((ParamMap) vector.elementAt(n));
                }
            }
            final Vector vector2;
            if ((vector2 = (Vector) paramMap.params.get("formObjects")) != null) {
                for (int size2 = vector2.size(), j = 0; j < size2; ++j) {
                    this.prepareElement((ParamMap) vector2.elementAt(j));
                }
            }
        }
    }

    /**
     * Fills a row or field box and decides whether it is highlighted. The b flag selects the form
     * index over the list index. paramMap styles the box, paramMap2 is its list or form container,
     * s is the row token and n is the row's position.
     */
    private void paintBox(final ParamMap paramMap, final ParamMap paramMap2, final String s, final int n, final int n2, final int y, final int n3, final int n4, final Graphics graphics, final boolean b) {
        final Page page;
        int n5 = (page = this.manager.getCurrentPage()).formIndex;
        if (!b) {
            n5 = page.listIndex;
        }
        // Attributes from the element named by "class" are copied on the first call only; the
        // "hasStyled" marker stops later frames from copying them again.
        if (!paramMap.params.containsKey("hasStyled")) {
            if (paramMap.params.containsKey("class")) {
                final ParamMap paramMap3;
                if (((paramMap3 = TemplateEngine.findElement((String) paramMap.params.get("class"))) != null)) {
                    final Enumeration keys = paramMap3.params.keys();
                    while (keys.hasMoreElements()) {
                        final String key = (String) keys.nextElement();
                        paramMap.setParam(key, (String) paramMap3.params.get(key));
                    }
                }
            }
            paramMap.params.put("hasStyled", "true");
        }
        boolean b2 = false;
        // In browser mode, the pointer inside the inner box highlights the row and records its
        // index. In other modes, the row whose index equals the page's form or list index is
        // highlighted.
        if (this.page.template.equals("browser")) {
            if (b2 = this.containsPointer(n2 + this.margin, y + this.margin, n3 - (this.margin << 1), n4 - (this.margin << 1))) {
                if (b) {
                    page.formIndex = n;
                } else {
                    page.listIndex = n;
                }
                // The container becomes the active action and records the row's token, so
                // keyFire can resolve "!{listitem" references against that row.
                this.activeAction = paramMap2;
                this.activeAction.setString("listObjRefName", s);
            }
        } else if (n5 == n) {
            b2 = true;
        }
        if (paramMap.params.containsKey("bordercolor")) {
            final String s2;
            int n6;
            if ((s2 = (String) paramMap.params.get("bordercolor")).startsWith("#")) {
                n6 = TemplateEngine.parseHexColor(s2);
                paramMap.params.put("bordercolor", s2.substring(1));
            } else {
                n6 = Integer.parseInt(s2, 16);
            }
            graphics.setColor(n6);
            graphics.fillRect(n2, y, n3, n4);
        }
        // A highlighted box uses the element's barcolor, falling back to the container's. With
        // neither, the fill keeps whatever color was set last.
        if (b2) {
            String s3;
            if ((s3 = (String) paramMap.params.get("barcolor")) == null) {
                s3 = (String) paramMap2.params.get("barcolor");
            }
            if (s3 != null) {
                int n7;
                if (s3.startsWith("#")) {
                    n7 = TemplateEngine.parseHexColor(s3);
                    paramMap.params.put("barcolor", s3.substring(1));
                } else {
                    n7 = Integer.parseInt(s3, 16);
                }
                graphics.setColor(n7);
            }
            // Unless the screen is locked, the container's curry moves one step when the
            // highlighted box leaves the visible area. For example, with top 100, height 80 and
            // padding 0, a row at 170 that is 20 tall ends at 190 > 180, so curry drops by
            // scrollStepY.
            if (!this.locked) {
                // scroll the list so that the highlighted row stays in its visible area
                final String startY = paramMap2.getParam("starty");
                int top = this.y + this.curOffsetY;
                if (startY != null) {
                    top = Integer.parseInt(startY) + this.y + this.curOffsetY;
                }
                final String heightValue = paramMap2.getParam("height");
                int visibleHeight = this.height;
                if (heightValue != null) {
                    visibleHeight = Integer.parseInt(heightValue);
                }
                final String curry = paramMap2.getParam("curry");
                // Without a stored curry, the adjustment starts from the row's own y.
                int curY = y;
                if (curry != null) {
                    curY = Integer.parseInt(curry);
                }
                if (y + n4 > top + visibleHeight + this.padding) {
                    curY -= this.scrollStepY;
                } else if (y < top + this.padding) {
                    curY += this.scrollStepY;
                }
                paramMap2.setString("curry", String.valueOf(curY));
            }
        } else if (paramMap.params.containsKey("bgcolor")) {
            final String s6;
            int n9;
            if ((s6 = (String) paramMap.params.get("bgcolor")).startsWith("#")) {
                n9 = TemplateEngine.parseHexColor(s6);
                paramMap.params.put("bgcolor", s6.substring(1));
            } else {
                n9 = Integer.parseInt(s6, 16);
            }
            graphics.setColor(n9);
        }
        // The inner fill is inset by the margin on every side: a 240 wide box is filled 236 wide.
        graphics.fillRect(n2 + this.margin, y + this.margin, n3 - (this.margin << 1), n4 - (this.margin << 1));
    }

    /**
     * Draws the popup menu in the bottom-left corner, three quarters of the canvas wide, with one
     * row of font height + 2 per item. The bar slides toward the selected row by scrollStepY and
     * snaps once within a quarter row.
     */
    private void paintMenu(final Graphics graphics) {
        final int size = this.page.menuItems.size();
        final int n = graphics.getFont().getHeight() + 2;
        final int n3 = this.width - this.width / 4;
        final int n4 = 4 + n * size;
        final int n5 = this.height - n4;
        final int n6 = n / 4;
        // The target bar y: font 14 gives rows of 16, five items give a panel 84 tall, and height
        // 320 puts the panel top at 236; for item 2 the target is 236 + 4 + 32 = 272.
        final int n7 = n5 + 4 + n * this.page.selectedIndex;
        if (this.scrollPosition == 0) {
            this.scrollPosition = n7;
        } else if (this.scrollPosition != n7) {
            if (this.scrollingUp) {
                if (this.scrollPosition >= n7 && this.scrollPosition - n7 >= n6) {
                    this.scrollPosition -= this.scrollStepY;
                } else {
                    this.scrollPosition = n7;
                }
            } else if (this.scrollPosition <= n7 && n7 - this.scrollPosition >= n6) {
                this.scrollPosition += this.scrollStepY;
            } else {
                this.scrollPosition = n7;
            }
        }
        final String param = this.page.menu.getParam("bgcolor");
        final String param3 = this.page.menu.getParam("barcolor");
        final String param4 = this.page.menu.getParam("bordercolor");
        final String param5 = this.page.menu.getParam("txtcolor");
        // Colors come from the menu's bgcolor, bordercolor, barcolor and txtcolor, with defaults
        // of blue, yellow, red and white.
        if (param != null) {
            graphics.setColor(TemplateEngine.parseHexColor(param));
        } else {
            graphics.setColor(TemplateEngine.parseHexColor("#0000ff"));
        }
        graphics.fillRect(1, n5, n3, n4);
        if (param4 != null) {
            graphics.setColor(TemplateEngine.parseHexColor(param4));
        } else {
            graphics.setColor(TemplateEngine.parseHexColor("#ffff00"));
        }
        graphics.drawRect(1, n5, n3 - 2, n4 - 2);
        if (param3 != null) {
            graphics.setColor(TemplateEngine.parseHexColor(param3));
        } else {
            graphics.setColor(TemplateEngine.parseHexColor("#ff0000"));
        }
        graphics.fillRect(2, this.scrollPosition, n3 - 2, n);
        if (param5 != null) {
            graphics.setColor(TemplateEngine.parseHexColor(param5));
        } else {
            graphics.setColor(TemplateEngine.parseHexColor("#ffffff"));
        }
        for (int i = 0; i < size; ++i) {
            final ParamMap paramMap;
            // Each label is the "name" of the element named by the item's "value"; an item whose
            // element is missing leaves its row blank.
            if (((paramMap = TemplateEngine.findElement(((ParamMap) this.page.menuItems.elementAt(i)).getParam("value"))) != null)) {
                graphics.drawString(paramMap.getParam("name"), 2, n5 + 2 + n * i, 4 | 16);
            }
        }
    }

    /**
     * Normalises an element once at load: a "color" 7 or more characters long loses its first
     * character, "posx" is parsed into posX, and an "img" element's image is fetched now instead
     * of at first paint, so "value" must be present for it.
     */
    private void prepareElement(final ParamMap paramMap) {
        final Hashtable params = paramMap.params;
        final String s;
        if (params.containsKey("color") && (s = (String) params.get("color")).length() > 6) {
            paramMap.params.put("color", s.substring(1));
        }
        if (params.containsKey("posy")) {
            // only checks that posy is a number
            Integer.parseInt((String) params.get("posy"));
        }
        if (params.containsKey("posx")) {
            // "posx" is parsed once at load and kept in posX.
            paramMap.posX = Integer.parseInt((String) params.get("posx"));
        }
        if (paramMap.subtitle.equals("img")) {
            String s3;
            if (((s3 = (String) params.get("value")).startsWith("${"))) {
                s3 = TemplateEngine.resolveText(s3, true);
            }
            this.loadImage(s3);
        }
    }

    private Image loadImage(final String s) {
        Image image;
        // Remote images are fetched once through the image service, sized to 40% of the canvas
        // (width 240 asks for 96), and cached under their own URL once one arrives. One that does
        // not arrive is asked for again only after the page loads again.
        if (this.missingImages.containsKey(s)) {
            return null;
        }
        if (s.startsWith("http://")) {
            if (ImageStore.getInstance().getImage(s) == null) {
                final HttpParams httpParams = new HttpParams();
                httpParams.setParam("URL", s);
                httpParams.setParam("height", this.height * 40 / 100);
                httpParams.setParam("width", this.width * 40 / 100);
                image = ImageStore.postForImage("http://images.example:80/ImageService/ImageManagerServlet", httpParams.toString());
                if (image != null) {
                    ImageStore.getInstance().putImage(s, image);
                } else {
                    this.missingImages.put(s, s);
                }
            } else {
                image = ImageStore.getInstance().getImage(s);
            }
        } else {
            final String s2 = "widgets/" + GameState.getInstance().widgetFolder + "/" + s;
            image = ImageStore.getInstance().getImage(s2);
        }
        return image;
    }
}
