package unnamed;

import java.util.Vector;

/**
 * A chat room: its messages (see ChatSession), its members (BuddyInfo) and the room data the
 * server sends.
 */
public final class ChatRoom extends ChatSession {
    public String name;
    public int maxUsers;
    public String accessType;
    /** Set on our own CHAT|JOIN, cleared on our CHAT|LEAVE (the room list opens such a room). */
    public boolean joined;
    public int memberCount;
    public Vector members;
    public String topic;

    public ChatRoom(String name, int maxUsers, String accessType) {
        super(name, "", true);
        this.name = name;
        this.maxUsers = maxUsers;
        this.accessType = accessType;
        this.members = new Vector();
        this.topic = "";
    }

    public final BuddyInfo getMember(int index) {
        return (BuddyInfo) this.members.elementAt(index);
    }

    public final BuddyInfo findMember(String name) {
        for (int i = 0; i < this.members.size(); i++) {
            if (getMember(i).name.equals(name)) {
                return getMember(i);
            }
        }
        return null;
    }

    public final int size() {
        return this.members.size();
    }

    /** Members listed here, or the server's count while the list is empty. */
    public final int getCount() {
        return this.members.size() > 0 ? this.members.size() : this.memberCount;
    }
}
