/*
 * Draws the whole application on one Canvas and routes every key press to one window. A background
 * thread asks for a repaint every 50 ms while the canvas is enabled and shown, so the ticker and
 * window animations advance by one step per frame. Screen size, window lists, the ticker queue and
 * the status text live in the shared CanvasRegistry. The constructor and sizeChanged write the
 * size there, and paint reads it back each frame.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one Displayable. Each frame paints every registered window (stacked ones bottom to top,
 * then the overlays), the ticker, the status line and the current window's soft-key labels. A
 * thread repaints it all the time, because the animations step once per paint.
 */
public final class MainCanvas extends Canvas implements Runnable
{
    /**
     * When false, paint and keyPressed return at once and the thread skips repaints; dismiss
     * clears it.
     */
    public boolean enabled = true;
    private Display display;
    private CanvasRegistry registry = CanvasRegistry.getInstance();
    private Image wallpaper;
    private boolean wallpaperLoaded;
    /**
     * Integer.MIN_VALUE means no ticker line is scrolling, so the next one starts at the right
     * edge.
     */
    private int tickerX = Integer.MIN_VALUE;
    
    public MainCanvas() {
        this.setFullScreenMode(true);
        // Read after full-screen mode is set; sizeChanged updates these values if the device later
        // reports another size.
        this.registry.screenWidth = this.getWidth();
        this.registry.screenHeight = this.getHeight();
        // The thread idles until the canvas is shown, which happens once setDisplay makes it
        // current.
        new Thread(this).start();
    }
    
    public final void setDisplay(final Display display) {
        this.display = display;
        display.setCurrent(this);
    }
    
    public final void repaintAll() {
        this.registry.refreshAll();
        this.repaint();
        // serviceRepaints blocks until paint has run, so the caller sees the new frame when this
        // returns.
        this.serviceRepaints();
    }
    
    /**
     * A native screen takes the display; drawing and keys pause until enabled is set again.
     */
    public final void dismiss() {
        this.enabled = false;
    }
    
    protected final void sizeChanged(final int w, final int h) {
        this.registry.screenWidth = w;
        this.registry.screenHeight = h;
    }
    
    public final void run() {
        while (true) {
            // With the 50 ms sleep this gives at most about 20 frames a second.
            if (this.enabled && this.isShown()) {
                this.repaint();
                this.serviceRepaints();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }
    
    protected final void paint(final Graphics g) {
        if (!this.enabled) {
            return;
        }
        final CanvasRegistry r = this.registry;
        final int w = r.screenWidth;
        final int h = r.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (!this.wallpaperLoaded) {
            // Set before the lookup, so a wallpaper that is missing is not looked up again on
            // every frame.
            this.wallpaperLoaded = true;
            this.wallpaper = ImageCache.getInstance().getImage(UiTheme.getInstance().getImagePath("Wallpaper"));
        }
        if (this.wallpaper != null) {
            g.drawImage(this.wallpaper, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Windows that are not current take the icon slots from the top-left corner on.
        r.screenX = 2;
        r.screenY = 2;
        // The soft-key labels come from the window that was current when the frame began, even if
        // a window closes itself while painting.
        final MenuScreen current = r.getCurrentScreen();
        this.paintAll(g, r.screenStack);
        // Overlays are painted after the stack, so they lie on top of it.
        this.paintAll(g, r.overlays);
        // A window may have narrowed the clip, and the status line, ticker and soft keys need the
        // full screen.
        g.setClip(0, 0, w, h);
        final Font font = UiTheme.smallFont;
        g.setFont(font);
        final int fh = font.getHeight();
        final UiTheme theme = UiTheme.getInstance();
        // The status line shows for 3000 ms after statusTime: at statusTime+2999 it is drawn, at
        // +3000 it is not.
        if (r.statusText != null && System.currentTimeMillis() - r.statusTime < 3000) {
            g.setColor(theme.getInt("STAT_BAR_BORDER"));
            g.fillRect(0, 0, w, fh + 2);
            g.setColor(theme.getInt("STAT_BAR_TEXT"));
            g.drawString(r.statusText, 2, 1, Graphics.TOP | Graphics.LEFT);
        }
        // The ticker sits just above the soft keys. With h=320 and fh=14 it spans y 286 to 302,
        // and the soft-key row starts at 304.
        this.paintTicker(g, theme, w, h - 2 * fh - 6, fh);
        if (current != null) {
            this.paintSoftKey(g, current.leftSoftKey, 1, h - fh - 2, Graphics.TOP | Graphics.LEFT);
            this.paintSoftKey(g, current.rightSoftKey, w - 1, h - fh - 2, Graphics.TOP | Graphics.RIGHT);
        }
        // One tick per painted frame.
        ++r.tick;
    }
    
    private void paintAll(final Graphics g, final java.util.Vector names) {
        // A snapshot, so a window that opens or closes windows while it paints does not disturb
        // this loop.
        final String[] list = new String[names.size()];
        names.copyInto(list);
        for (int i = 0; i < list.length; ++i) {
            final MenuScreen screen = this.registry.getCanvas(list[i]);
            if (screen == null) {
                continue;
            }
            // Reset for each window, so a clip left by one window does not cut off the next.
            g.setClip(0, 0, this.registry.screenWidth, this.registry.screenHeight);
            try {
                screen.paint(g);
            } catch (RuntimeException e) {
                // A failing window is skipped for this frame while the rest still paint.
                e.printStackTrace();
            }
        }
    }
    
    private void paintSoftKey(final Graphics g, final String label, final int x, final int y, final int anchor) {
        if (label == null || label.length() == 0) {
            return;
        }
        // Two pixels of padding on each side. A right-anchored label 40 px wide at x=239 gets the
        // box 195 to 239, with text ending at 237.
        final int sw = g.getFont().stringWidth(label) + 4;
        g.setColor(UiTheme.getInstance().getInt("MENU_BOX_FILL"));
        g.fillRect((anchor & Graphics.RIGHT) != 0 ? x - sw : x, y, sw, g.getFont().getHeight() + 1);
        g.setColor(UiTheme.getInstance().getInt("MENU_TEXT_NORMAL"));
        g.drawString(label, (anchor & Graphics.RIGHT) != 0 ? x - 2 : x + 2, y, anchor);
    }
    
    /**
     * The first queued ticker line scrolls from right to left. An ad line is dropped after one
     * pass; the unread-chat line repeats until it is cleared.
     */
    private void paintTicker(final Graphics g, final UiTheme theme, final int w, final int y, final int fh) {
        if (this.registry.messages.size() == 0) {
            this.tickerX = Integer.MIN_VALUE;
            return;
        }
        // Only the head of the queue is drawn. Entries are String arrays: text, kind, text colour,
        // fill colour, and at index 4 the unread count.
        final String[] m = (String[])this.registry.messages.elementAt(0);
        String text = m[0];
        if ("chatTicker".equals(m[1])) {
            // With count "3" and sender "nick" this reads "3 unread message(s) from nick"; an
            // empty sender drops the " from" part.
            text = m[4] + " unread message(s)" + ((text != null && text.length() > 0) ? " from " + text : "");
        } else if ("statusTicker".equals(m[1])) {
            // ONLINEFRIENDS queues the contact's nick when it comes online.
            text = text + " is online";
        }
        if (text == null) {
            text = "";
        }
        final int tw = g.getFont().stringWidth(text);
        if (this.tickerX == Integer.MIN_VALUE) {
            // A new line enters from the right edge.
            this.tickerX = w;
        } else if (this.tickerX < -tw) {
            if (!"chatTicker".equals(m[1])) {
                // The line is dropped once it has fully left the left edge, and nothing is drawn
                // this frame.
                this.registry.messages.removeElement(m);
                this.tickerX = Integer.MIN_VALUE;
                return;
            }
            this.tickerX = w;
        }
        g.setColor(parseColor(m[3], theme.getInt("TICKER_FILL")));
        g.fillRect(0, y, w, fh + 2);
        g.setColor(theme.getInt("TICKER_BORDER"));
        g.drawRect(0, y, w - 1, fh + 2);
        g.setColor(parseColor(m[2], theme.getInt("TICKER_TEXT")));
        g.drawString(text, this.tickerX, y + 1, Graphics.TOP | Graphics.LEFT);
        // Two pixels per frame. A 100 px line on a 240 px screen takes about 171 frames to pass.
        this.tickerX -= 2;
    }
    
    /**
     * Parses hex with an optional "0x", "0X" or "#" prefix, so "#FF0000" gives 0xFF0000. Null or
     * unparsable text gives the fallback.
     */
    private static int parseColor(String s, final int fallback) {
        if (s == null) {
            return fallback;
        }
        if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
        } else if (s.startsWith("#")) {
            s = s.substring(1);
        }
        try {
            return Integer.parseInt(s, 16);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
    
    protected final void keyPressed(final int keyCode) {
        if (!this.enabled) {
            return;
        }
        // Stamped for every key, even when no window takes it.
        this.registry.lastInputTime = System.currentTimeMillis();
        // An open message box or question takes the keys before the current window.
        final HelperDialog dialog = (HelperDialog)this.registry.getCanvas("HelperDialogCanvas");
        final MenuScreen screen = (dialog != null && dialog.isOpen()) ? dialog : this.registry.getCurrentScreen();
        if (screen == null) {
            return;
        }
        final KeyCodes keys = KeyCodes.getInstance();
        if (keys.isLeftSoftKey(keyCode)) {
            screen.softLeft();
        } else if (keys.isRightSoftKey(keyCode)) {
            screen.softRight();
        } else {
            int action = 0;
            try {
                // getGameAction throws for key codes the device does not know. The action then
                // stays 0 and no direction handler runs.
                action = this.getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
            }
            switch (action) {
                case UP:
                    screen.keyUp();
                    break;
                case DOWN:
                    screen.keyDown();
                    break;
                case LEFT:
                    screen.keyLeft();
                    break;
                case RIGHT:
                    screen.keyRight();
                    break;
                case FIRE:
                    screen.keyFire();
                    break;
            }
        }
        // Every key reaches onKeyEvent, after any soft-key or direction handler has run.
        screen.onKeyEvent(keyCode);
    }
}
