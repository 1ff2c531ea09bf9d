package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One roster contact. status: 0 offline, 1 available, 2 chat, 3 away, 4 dnd, 5 invisible.
 */
public final class BuddyEntry {
    public String id;
    public String name;
    public String type = "0";
    public int status;
    public String statusMessage = "";
    public String resource = "";
    public Image avatar;
    public Image scaled;
    public String avatarFile;
    public String avatarHash;
    public boolean ignored;
    public String group = "";
    public String trust = "";

    public BuddyEntry(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The nick, or the id before '@' when the nick is empty. */
    public final String getNick() {
        if (this.name != null && this.name.length() > 0) {
            return this.name;
        }
        int index = this.id.indexOf("@");
        return index != -1 ? this.id.substring(0, index) : this.id;
    }
}
