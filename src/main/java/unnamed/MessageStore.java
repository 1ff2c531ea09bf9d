/*
 * Keeps chat state in memory as one shared object: one-to-one conversations by channel id, group
 * rooms by name, and per-jid read markers with unread counts. Incoming messages are filed into a
 * ChatSession or ChatRoom. The session or room is created on first use and added both to a lookup
 * table and to an ordered Vector used for index access. Each session or room keeps at most its 20
 * newest messages and adjusts its own unread and read counters as messages arrive or are dropped.
 * Read state is tracked separately in readState and unreadCounts, alongside a running unreadTotal.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class MessageStore {
    private String ownAddress;
    // chat conversations keyed by jid/channel
    private Hashtable conversations;
    // group rooms keyed by name
    private Hashtable groupsByName;

    // jid → "read"/"unread" marker
    public Hashtable readState;

    // jid → unread count
    public Hashtable unreadCounts;
    public Vector conversationList;
    public Vector groups;
    private int unreadTotal = 0;

    // subset of groups that have been selected
    private Vector selectedGroups;

    private static MessageStore instance;

    protected MessageStore() {
        conversations = new Hashtable();
        groupsByName = new Hashtable();
        readState = new Hashtable();
        unreadCounts = new Hashtable();
        conversationList = new Vector();
        groups = new Vector();
        selectedGroups = new Vector();
    }

    public static MessageStore getInstance() {
        if (instance == null) {
            instance = new MessageStore();
        }
        return instance;
    }

    public final void setOwnAddress(String addr) {
        ownAddress = addr;
    }

    /**
     * A message whose sender is our own address is filed under m.roomId, so both sides of a chat
     * land in one session. Text after the first slash becomes the resource and is removed from the
     * key; for example user@host/phone gives channel user@host and resource phone.
     */
    public final void addMessage(ChatMessage m) {
        String channel = m.sender;
        String resource = "";
        if (channel.equals(ownAddress)) {
            channel = m.roomId;
        }
        // strip resource part from jid
        int slashPos = channel.indexOf("/");
        if (slashPos != -1) {
            resource = channel.substring(slashPos + 1);
            channel = channel.substring(0, slashPos);
        }

        ChatSession session = (ChatSession) conversations.get(channel);
        if (session == null) {
            session = new ChatSession(channel, resource, true);
            conversations.put(channel, session);
            conversationList.addElement(session);
        } else if (session.persistent && session.messages.size() > 0) {
            session.unreadCount += 1;
        }

        session.messages.addElement(m);

        // trim to 20 most recent
        if (session.messages.size() > 20) {
            session.messages.removeElementAt(0);
            if (session.unreadCount > 0) {
                session.unreadCount -= 1;
            }
            if (session.readCount > 0) {
                session.readCount -= 1;
            }
        }
    }

    /**
     * Counts are kept as decimal strings. Every call adds one to both the jid's count and
     * unreadTotal, even when the jid is already unread; three calls leave "3".
     */
    public final void markUnread(String jid) {
        readState.put(jid, "unread");
        if (unreadCounts.containsKey(jid)) {
            String prev = (String) unreadCounts.get(jid);
            int count = Integer.parseInt(prev);
            count += 1;
            unreadCounts.put(jid, String.valueOf(count));
        } else {
            unreadCounts.put(jid, String.valueOf(1));
        }
        unreadTotal += 1;
    }

    public final boolean isKnown(String jid) {
        return readState.containsKey(jid);
    }

    /**
     * A jid with no marker counts as read.
     */
    public final boolean isRead(String jid) {
        if (!readState.containsKey(jid)) {
            return true;
        }
        return !readState.get(jid).equals("unread");
    }

    public final void markRead(String jid) {
        readState.put(jid, "read");
        unreadCounts.remove(jid);
        unreadTotal -= 1;
    }

    /**
     * Unlike addMessage, uses jid as given, without stripping a resource part.
     */
    public final ChatSession getOrCreateConversation(String jid, String resource) {
        ChatSession session = (ChatSession) conversations.get(jid);
        if (session == null) {
            session = new ChatSession(jid, resource, true);
            conversations.put(jid, session);
            conversationList.addElement(session);
        }
        return session;
    }

    public final int indexOfConversation(ChatSession session) {
        return conversationList.indexOf(session);
    }

    /**
     * Works whether or not the jid has a conversation. Read state is removed, and unreadTotal
     * lowered by one, only when a read marker exists.
     */
    public final void removeConversation(String jid) {
        ChatSession session = (ChatSession) conversations.remove(jid);
        conversationList.removeElement(session);
        if (session != null) {
            session.messages.removeAllElements();
        }
        if (isKnown(jid)) {
            readState.remove(jid);
            unreadCounts.remove(jid);
            unreadTotal -= 1;
        }
    }

    public final ChatSession findConversation(String jid) {
        return (ChatSession) conversations.get(jid);
    }

    /**
     * Indexes follow conversationList, which is in creation order minus removed sessions; an
     * out-of-range index throws from Vector.elementAt.
     */
    public final ChatSession getConversation(int index) {
        return (ChatSession) conversationList.elementAt(index);
    }

    // --------- group methods ---------

    public final ChatRoom getOrCreateGroup(String name, int maxUsers, String accessType, boolean atFront) {
        // An existing room's accessType is overwritten whenever it differs. With atFront set, a new
        // room goes to the front of groups.
        ChatRoom room = (ChatRoom) groupsByName.get(name);
        if (room == null) {
            room = new ChatRoom(name, maxUsers, accessType);
            if (!accessType.equals("")) {
                room.accessType = accessType;
            }
            groupsByName.put(name, room);
            if (atFront) {
                groups.insertElementAt(room, 0);
            } else {
                groups.addElement(room);
            }
        }
        if (!room.accessType.equals(accessType)) {
            room.accessType = accessType;
        }
        return room;
    }

    /**
     * An unknown address creates a public room with maxUsers 30 at the front of groups, so this
     * never returns null.
     */
    public final ChatRoom getGroup(String address) {
        ChatRoom room = (ChatRoom) groupsByName.get(address);
        if (room == null) {
            room = getOrCreateGroup(address, 30, "public", true);
        }
        return room;
    }

    /**
     * Applies the same unread-counting and 20-message trimming rules as addMessage, to the room.
     */
    public final void addGroupMessage(String address, ChatMessage m) {
        ChatRoom room = getGroup(address);

        if (room.persistent && room.messages.size() > 0) {
            room.unreadCount += 1;
        }

        room.messages.addElement(m);

        if (room.messages.size() > 20) {
            room.messages.removeElementAt(0);
            if (room.unreadCount > 0) {
                room.unreadCount -= 1;
            }
            if (room.readCount > 0) {
                room.readCount -= 1;
            }
        }
    }

    /**
     * Each room is kept at most once in the selection.
     */
    public final void selectGroup(ChatRoom group) {
        if (!selectedGroups.contains(group)) {
            selectedGroups.addElement(group);
        }
    }

    public final void deselectGroup(ChatRoom group) {
        selectedGroups.removeElement(group);
    }

    /**
     * Returns the live selection Vector, so changes made through it change the selection.
     */
    public final Vector getSelectedGroups() {
        return selectedGroups;
    }

    public final ChatRoom getSelectedGroup(int index) {
        return (ChatRoom) selectedGroups.elementAt(index);
    }
}
