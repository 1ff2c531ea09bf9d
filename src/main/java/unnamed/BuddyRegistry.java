/*
 * Keeps the roster as one shared instance: a table of contacts by id, a vector holding the same
 * entries in roster order, and a list of named groups whose member vectors also hold those
 * entries. addBuddy first removes any entry with the same id, and removeBuddy drops an entry from
 * the table, the order and every group together, so all three stay in step. Group helpers find
 * groups by exact title and create them on demand. The sort helpers reorder the roster order or a
 * group's members in place with a stable insertion sort, putting online contacts first unless mode
 * is 0.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The roster: every contact by id, the contacts in roster order and the contact groups.
 */
public final class BuddyRegistry {
    private static BuddyRegistry instance;

    // id -> BuddyEntry
    public Hashtable buddies;
    // ContactGroup in creation order
    public Vector groups;
    // the contacts in roster order, same entries as buddies
    private Vector order;

    private BuddyRegistry() {
        this.buddies = new Hashtable();
        this.groups = new Vector();
        this.order = new Vector();
    }

    public static BuddyRegistry getInstance() {
        if (instance == null) {
            instance = new BuddyRegistry();
        }
        return instance;
    }

    /** The presence code for a server presence word; unknown words give 0 (offline). */
    public static int statusCode(String presence) {
        // Upper-casing makes the match ignore case, so "away" and "Away" both give 3; "BUSY" maps
        // to the same code as "DND".
        String p = presence.toUpperCase();
        if (p.equals("AVAILABLE"))
            return 1;
        if (p.equals("CHAT"))
            return 2;
        if (p.equals("AWAY"))
            return 3;
        if (p.equals("DND") || p.equals("BUSY"))
            return 4;
        if (p.equals("INVISIBLE"))
            return 5;
        return 0;
    }

    public final BuddyEntry findBuddy(String id) {
        return (BuddyEntry) this.buddies.get(id);
    }

    public final boolean contains(String id) {
        return this.buddies.containsKey(id);
    }

    public final void addBuddy(String id, String nick, String[] groups) {
        // Short form for a new contact: offline (0), empty status message, resource and trust, no
        // avatar hash, type "0".
        addBuddy(id, nick, 0, "", "", null, "", groups, "0");
    }

    public final void addBuddy(String id, String nick, int status, String statusMessage, String resource,
            String avatarHash, String trust, String[] groups, String type) {
        // Removing first means an id that is already present is replaced rather than listed twice;
        // the old entry's avatar and ignored flag are not carried over to the new one.
        removeBuddy(id);
        BuddyEntry buddy = new BuddyEntry(id, nick);
        buddy.status = status;
        buddy.statusMessage = statusMessage;
        buddy.resource = resource;
        buddy.avatarHash = avatarHash;
        buddy.trust = trust;
        buddy.type = type;
        // The first group name becomes the contact's own group; with an empty array the group
        // stays "".
        if (groups.length > 0) {
            buddy.group = groups[0];
        }
        for (int i = 0; i < groups.length; i++) {
            // A contact listed under groups "A" and "B" is added to both member vectors, and a
            // group not yet known is created here.
            findOrCreateGroup(groups[i]).members.addElement(buddy);
        }
        this.buddies.put(id, buddy);
        // New contacts go to the end of the roster order until sortBuddies runs.
        this.order.addElement(buddy);
    }

    public final void removeBuddy(String id) {
        BuddyEntry buddy = (BuddyEntry) this.buddies.remove(id);
        if (buddy != null) {
            // BuddyEntry does not override equals, so these removals match by identity and drop
            // exactly this entry.
            this.order.removeElement(buddy);
            for (int i = 0; i < this.groups.size(); i++) {
                ((ContactGroup) this.groups.elementAt(i)).members.removeElement(buddy);
            }
        }
    }

    public final void removeBuddy(BuddyEntry buddy) {
        removeBuddy(buddy.id);
    }

    public final BuddyEntry getBuddyAt(int index) {
        return (BuddyEntry) this.order.elementAt(index);
    }

    public final int indexOf(String id) {
        for (int i = 0; i < this.order.size(); i++) {
            // Linear scan; an index is only valid until the next add, remove or sort changes the
            // order.
            if (getBuddyAt(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** Puts the contact at index into the group, which becomes its group. */
    public final void setGroupAt(int index, String group) {
        // Out-of-range indexes are ignored without any effect.
        if (index < 0 || index >= this.order.size()) {
            return;
        }
        BuddyEntry buddy = getBuddyAt(index);
        ContactGroup entry = findOrCreateGroup(group);
        // The check keeps a contact from being listed twice in a group it already belongs to.
        if (!entry.members.contains(buddy)) {
            entry.members.addElement(buddy);
        }
        buddy.group = group;
    }

    /** Takes the contact at index out of the group. */
    public final void removeFromGroupAt(int index, ContactGroup group) {
        if (group == null || index < 0 || index >= this.order.size()) {
            return;
        }
        BuddyEntry buddy = getBuddyAt(index);
        group.members.removeElement(buddy);
        // When the removed group was the contact's own group, the first remaining group in
        // creation order takes its place, or "" if none is left.
        if (buddy.group.equals(group.title)) {
            String[] names = getGroupNames(buddy.id);
            buddy.group = names.length > 0 ? names[0] : "";
        }
    }

    /** The ids of the group's members. */
    public final String[] getGroupMembers(String group) {
        ContactGroup entry = getGroupEntry(group);
        if (entry == null) {
            return new String[0];
        }
        String[] ids = new String[entry.members.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((BuddyEntry) entry.members.elementAt(i)).id;
        }
        return ids;
    }

    /** Replaces the group's members by the known contacts among ids. */
    public final void setGroupMembers(ContactGroup group, String[] ids) {
        if (group == null) {
            return;
        }
        // Ids not in the roster are skipped, so the group can end up smaller than ids; an empty
        // array leaves the group empty.
        group.members.removeAllElements();
        for (int i = 0; i < ids.length; i++) {
            BuddyEntry buddy = findBuddy(ids[i]);
            if (buddy != null) {
                group.members.addElement(buddy);
            }
        }
    }

    /** The names of the groups that hold the contact. */
    public final String[] getGroupNames(String id) {
        BuddyEntry buddy = findBuddy(id);
        Vector names = new Vector();
        for (int i = 0; i < this.groups.size(); i++) {
            ContactGroup group = (ContactGroup) this.groups.elementAt(i);
            // An unknown id gives an empty array, because a null buddy matches no group.
            if (buddy != null && group.members.contains(buddy)) {
                names.addElement(group.title);
            }
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    public final ContactGroup getGroupEntry(String name) {
        for (int i = 0; i < this.groups.size(); i++) {
            ContactGroup group = (ContactGroup) this.groups.elementAt(i);
            // Titles match exactly, case included; the first matching group wins.
            if (group.title.equals(name)) {
                return group;
            }
        }
        return null;
    }

    public final ContactGroup findOrCreateGroup(String name) {
        ContactGroup group = getGroupEntry(name);
        if (group == null) {
            group = new ContactGroup();
            group.title = name;
            this.groups.addElement(group);
        }
        return group;
    }

    /** Sorts the group's members: online first, then by nick. */
    public final void refreshGroup(ContactGroup group) {
        if (group != null) {
            // Mode 1 sorts online contacts ahead of offline ones, each part by nick.
            sort(group.members, 1);
        }
    }

    public final void refreshAll() {
        for (int i = 0; i < this.groups.size(); i++) {
            refreshGroup((ContactGroup) this.groups.elementAt(i));
        }
    }

    /** Sorts the roster order: mode 0 by nick, else online first, then by nick. */
    public final void sortBuddies(int mode) {
        sort(this.order, mode);
    }

    /** False for the user himself and for ignored contacts. */
    public final boolean isVisibleTo(String id, String selfId) {
        BuddyEntry buddy = findBuddy(id);
        if (buddy == null || buddy.ignored) {
            return false;
        }
        // With selfId "bob", ids "bob" and "bob@host" are hidden while "bobby@host" stays visible;
        // a null selfId hides only unknown and ignored contacts.
        return selfId == null || !(id.equals(selfId) || id.startsWith(selfId + "@"));
    }

    private static void sort(Vector list, int mode) {
        // insertion sort, stable
        for (int i = 1; i < list.size(); i++) {
            BuddyEntry buddy = (BuddyEntry) list.elementAt(i);
            int j = i;
            // The walk stops at the first entry that is not greater, so equal entries keep their
            // earlier order. For nicks [b, a], at i = 1 "a" passes "b" and is inserted at 0.
            while (j > 0 && compare((BuddyEntry) list.elementAt(j - 1), buddy, mode) > 0) {
                j--;
            }
            if (j != i) {
                // Removing at i before inserting at j < i keeps j valid, since only positions
                // after j shift.
                list.removeElementAt(i);
                list.insertElementAt(buddy, j);
            }
        }
    }

    private static int compare(BuddyEntry a, BuddyEntry b, int mode) {
        // Any status other than 0 counts as online; an offline a against an online b returns 1, so
        // b comes first. Nicks are compared lower-cased, so "Alice" and "alice" tie.
        if (mode != 0 && (a.status == 0) != (b.status == 0)) {
            return a.status == 0 ? 1 : -1;
        }
        return a.getNick().toLowerCase().compareTo(b.getNick().toLowerCase());
    }
}
