package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Presence list ("StatusCanvas"): five fixed statuses, a "Custom Status" row and then the saved
 * custom statuses. Fire sets the selected presence; the menu adds, edits and deletes custom ones.
 */
public final class PresenceScreen extends ListScreen {
    // Rows 0-5 are fixed; saved custom statuses start here (see MainController.showStatusCanvas).
    private static final int FIRST_CUSTOM = 6;

    public PresenceScreen(int x, int y, int w, int h) {
        super(x, y, w, h);
        this.singleLine = false;
        setMode(MODE_IMAGE);
    }

    /**
     * The row keeps the code in ObjectEntry.type and shows the sprite's frame as its icon.
     */
    public final void addStatus(int code, String text, Sprite icon, int frame) {
        addEntry(new ObjectEntry(text, toImage(icon, frame), code));
    }

    /** Draws one frame of a sprite on a list-coloured image; null for a missing sprite. */
    static Image toImage(Sprite sprite, int frame) {
        if (sprite == null) {
            return null;
        }
        Image img = Image.createImage(sprite.getWidth(), sprite.getHeight());
        Graphics g = img.getGraphics();
        g.setColor(UiTheme.getInstance().getInt("LIST_BODY_FILL"));
        g.fillRect(0, 0, sprite.getWidth(), sprite.getHeight());
        sprite.setFrame(frame);
        sprite.setPosition(0, 0);
        sprite.paint(g);
        return img;
    }

    public final void keyFire() {
        if (this.inMenu) {
            select();
            return;
        }
        if (this.selectedIndex >= this.entries.size()) {
            return;
        }
        MainController mc = this.client;
        ObjectEntry entry = (ObjectEntry) this.entries.elementAt(this.selectedIndex);
        if (this.selectedIndex == FIRST_CUSTOM - 1) {
            mc.showCustomStatus(1, "", 0);
            return;
        }
        // Fixed rows send no text. Custom rows are kept with their smiley tags, which the server
        // gets back as text.
        String text = "";
        if (this.selectedIndex >= FIRST_CUSTOM) {
            text = InlineSpriteText.getInstance().resolveTags(entry.name);
        }
        mc.connection.setPresence(entry.type, text);
        mc.setPresence(entry.type);
        mc.customStatus = this.selectedIndex >= FIRST_CUSTOM ? entry.name : "";
        FileStore.getInstance().putBytes("mainSettings", "customStatusMsg", mc.customStatus.getBytes(), 'S');
        this.navigator.closeScreen(this.name, true);
        this.navigator.reset();
    }

    public final void onItemSelected(MenuItem item) {
        MainController mc = this.client;
        String action = item.name;
        if (action.equals("CustomStatus")) {
            mc.showCustomStatus(1, "", 0);
        } else if (action.equals("EditStatus") || action.equals("DelStatus")) {
            if (this.selectedIndex < FIRST_CUSTOM || this.selectedIndex >= this.entries.size()) {
                return;
            }
            ObjectEntry entry = (ObjectEntry) this.entries.elementAt(this.selectedIndex);
            if (action.equals("EditStatus")) {
                mc.showCustomStatus(entry.type, InlineSpriteText.getInstance().resolveTags(entry.name), this.selectedIndex);
            } else {
                mc.removeCustomStatus(this.selectedIndex - FIRST_CUSTOM);
                this.entries.removeElementAt(this.selectedIndex);
                this.selectedIndex--;
            }
        } else if (action.equals("Close")) {
            this.navigator.closeScreen(this.name, true);
            this.navigator.reset();
        }
    }
}
