package unnamed;

import java.util.Vector;

/**
 * A one-to-one conversation: its messages, unread/read counts and the view position of the
 * screen showing it.
 */
public class ChatSession {
    public String buddyId;
    public String resource;
    public Vector messages;
    public boolean persistent;
    public int unreadCount;
    public int readCount;
    public int selectedIndex;
    public int firstVisible;
    public boolean atEnd;

    public ChatSession(String buddyId, String resource, boolean persistent) {
        this.buddyId = buddyId;
        this.resource = resource;
        this.persistent = persistent;
        this.messages = new Vector();
    }
}
