/*
 * Builds the contact list from BuddyRegistry and acts on the selected row. paint calls rebuild at
 * most once a second, which turns each group into a header row with a null label, followed by one
 * row per contact visible to the user, labelled with the contact id. That label is the only link
 * back to the registry: selectedBuddy looks the id up again, and selectedGroup walks upward to the
 * nearest null label. onItemSelected handles list-wide actions first, and handles contact actions
 * only when a contact row is selected, mostly by handing them to MainController or the connection.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Contact list ("RosterCanvas2"): a header row per roster group followed by its visible contacts,
 * each with its avatar or presence icon. Fire opens a chat with the selected contact.
 */
public final class RosterCanvas extends ListScreen {
    /**
     * Presence icons cached by status code 0 to 5, one per frame of the PresenceIcons strip, each
     * built on first use.
     */
    private Image[] statusImages = new Image[6];
    /**
     * Time of the last rebuild in milliseconds; because it starts at 0, the first paint always
     * rebuilds.
     */
    private long builtAt;

    public RosterCanvas(int x, int y, int w, int h) {
        super(x, y, w, h);
        this.singleLine = false;
        setMode(MODE_IMAGE);
    }

    /**
     * The rows are rebuilt from the registry at most once a second, so presence changes show.
     */
    public final void paint(Graphics g) {
        if (System.currentTimeMillis() - this.builtAt > 1000) {
            this.builtAt = System.currentTimeMillis();
            // Runs before super.paint so this frame draws the fresh rows.
            rebuild();
        }
        super.paint(g);
    }

    private void rebuild() {
        BuddyRegistry registry = BuddyRegistry.getInstance();
        MainController mc = this.client;
        Vector rows = new Vector();
        for (int i = 0; i < registry.groups.size(); i++) {
            ContactGroup group = (ContactGroup) registry.groups.elementAt(i);
            // Headers carry no image and a null label, which selectedBuddy and selectedGroup use
            // to tell them apart from contacts. A header is added even when every member of its
            // group is hidden.
            ObjectEntry header = new ObjectEntry(group.title, null, 0);
            header.label = null;
            rows.addElement(header);
            for (int j = 0; j < group.members.size(); j++) {
                BuddyEntry buddy = (BuddyEntry) group.members.elementAt(j);
                // Contacts hidden from selfId get no row here, and the contacts check list leaves
                // them out as well.
                if (!registry.isVisibleTo(buddy.id, mc.selfId)) {
                    continue;
                }
                // The avatar is used only when the contact has a scaled one and avatars are
                // switched on; otherwise the row shows the presence icon for its status.
                Image image = buddy.scaled != null && mc.showAvatar ? buddy.scaled : statusImage(buddy.status);
                // The status message follows the nick on the row.
                String text = buddy.statusMessage.length() > 0 ? buddy.getNick() + " (" + buddy.statusMessage + ")" : buddy.getNick();
                ObjectEntry row = new ObjectEntry(text, image, 0);
                row.label = buddy.id;
                rows.addElement(row);
            }
        }
        setEntries(rows);
        // Keeps the selection on a real row after rows disappear: an index of 7 with 5 rows left
        // becomes 4, and an empty list gives 0.
        if (this.selectedIndex >= rows.size()) {
            this.selectedIndex = rows.size() > 0 ? rows.size() - 1 : 0;
        }
    }

    private Image statusImage(int status) {
        // Codes outside 0 to 5, such as 9 or -1, fall back to frame 0.
        if (status < 0 || status > 5) {
            status = 0;
        }
        if (this.statusImages[status] == null) {
            this.statusImages[status] = PresenceScreen.toImage(PresenceIcons.getInstance().defaultSprite, status);
        }
        return this.statusImages[status];
    }

    /** The contact on the selected row, or null on a group header. */
    private BuddyEntry selectedBuddy() {
        // An index past the end, which happens on an empty list, also yields null.
        if (this.selectedIndex >= this.entries.size()) {
            return null;
        }
        String id = ((ObjectEntry) this.entries.elementAt(this.selectedIndex)).label;
        return id == null ? null : BuddyRegistry.getInstance().findBuddy(id);
    }

    /** The group of the selected row: the header's title or the contact's group. */
    private String selectedGroup() {
        // Starts at the selected row and walks up, so a contact row resolves to the header above
        // it; an index past the end returns empty text.
        for (int i = this.selectedIndex; i >= 0 && i < this.entries.size(); i--) {
            ObjectEntry row = (ObjectEntry) this.entries.elementAt(i);
            if (row.label == null) {
                return row.name;
            }
        }
        return "";
    }

    public final void keyFire() {
        if (this.inMenu) {
            select();
            return;
        }
        // Fire on a group header does nothing.
        BuddyEntry buddy = selectedBuddy();
        if (buddy != null) {
            openChat(buddy.id);
        }
    }

    public final void onItemSelected(MenuItem item) {
        MainController mc = this.client;
        BuddyRegistry registry = BuddyRegistry.getInstance();
        String action = item.name;
        BuddyEntry buddy = selectedBuddy();
        if (action.equals("mnuStatus")) {
            mc.showStatusCanvas();
        } else if (action.equals("mnuInvite")) {
            mc.showInviteFriend();
        } else if (action.equals("mnuAddContact")) {
            mc.showAddContact();
        } else if (action.equals("close")) {
            this.navigator.closeScreen(this.name, true);
            this.navigator.reset();
        } else if (action.equals("contacts")) {
            Vector list = new Vector();
            for (int i = 0; i < registry.buddies.size(); i++) {
                BuddyEntry b = registry.getBuddyAt(i);
                if (registry.isVisibleTo(b.id, mc.selfId)) {
                    // Only contacts visible to selfId are offered, and each entry keeps the
                    // contact id as its label.
                    RoomInvitee entry = new RoomInvitee(b.getNick(), null, 0);
                    entry.label = b.id;
                    list.addElement(entry);
                }
            }
            mc.showCheckList("Contact List", list, "");
        } else if (action.equals("group")) {
            Vector list = new Vector();
            for (int i = 0; i < registry.groups.size(); i++) {
                // Group entries hold only the title and no id label.
                list.addElement(new RoomInvitee(((ContactGroup) registry.groups.elementAt(i)).title, null, 0));
            }
            mc.showCheckList("Group List", list, "");
        } else if (action.equals("manageGroup")) {
            // handleListResult reads entry i as registry contact i, so every contact is listed in
            // registry order, checked when it is in the group.
            String group = selectedGroup();
            ContactGroup members = registry.getGroupEntry(group);
            Vector list = new Vector();
            for (int i = 0; i < registry.buddies.size(); i++) {
                BuddyEntry b = registry.getBuddyAt(i);
                RoomInvitee entry = new RoomInvitee(b.getNick(), null, 0);
                entry.label = b.id;
                // Checked when this contact object is in the group's member list; a group that is
                // not found leaves every entry unchecked.
                entry.flagged = members != null && members.members.contains(b);
                list.addElement(entry);
            }
            mc.showCheckList("Group Management", list, group);
        } else if (action.equals("ignorelist")) {
            Vector list = new Vector();
            for (int i = 0; i < mc.ignoreList.size(); i++) {
                String id = (String) mc.ignoreList.elementAt(i);
                BuddyEntry b = registry.findBuddy(id);
                // An ignored id that is missing from the registry is shown as the raw id.
                RoomInvitee entry = new RoomInvitee(b != null ? b.getNick() : id, null, 0);
                entry.label = id;
                list.addElement(entry);
            }
            mc.showIgnoreList(list);
        } else if (buddy == null) {
            // The remaining actions need a contact row.
            return;
        } else if (action.equals("Chat")) {
            openChat(buddy.id);
        } else if (action.equals("Call")) {
            // handleCommand 17 hands the URL to platformRequest; the number is the id before '@'.
            String number = buddy.id.indexOf("@") != -1 ? buddy.id.substring(0, buddy.id.indexOf("@")) : buddy.id;
            // For example, the id 12345@host dials tel:12345, while an id without '@' is dialled
            // whole.
            mc.handleCommand(17, "tel:" + number);
        } else if (action.equals("SharePhoto")) {
            // Records the contact as the upload target before the file list opens.
            AvatarUploader.getInstance().target = buddy.id;
            mc.showFileList("SharePhoto");
        } else if (action.equals("contactInfo")) {
            mc.showContactInfo(buddy);
        } else if (action.equals("contactTrust")) {
            // Sent straight to the server; no local state changes here.
            mc.connection.send("D3S|CONTACT|TRUST|" + buddy.id + "|");
        } else if (action.equals("contactEdit")) {
            mc.showEditContact(buddy);
        } else if (action.equals("contactIgnore")) {
            mc.ignoreContact(buddy);
        } else if (action.equals("contactDel")) {
            // Deletion is only asked for here: the contact id goes with the dialog under code 3.
            mc.showDialog(1, "Delete " + buddy.getNick() + "?", buddy.id, 3);
        } else if (action.equals("refresh")) {
            // Same request and size as the avatar fetch of ServerMessageHandler.
            int size = (UiTheme.smallFont.getHeight() << 1) - 4;
            // With a small font 14 pixels high, the size is (14 << 1) - 4 = 24, so a 24 by 24
            // avatar is requested.
            mc.connection.send("AVATAR|GET|" + buddy.id + "|" + size + "|" + size + "|");
        }
    }
}
