package unnamed;

/**
 * Fills the contact list from the server's ROSTER messages:
 * ROSTER|id|nick|presence|statusMsg|group|type|
 */
public final class ChatRoomRegistry implements PacketHandler
{
    public ChatRoomRegistry() {
    }

    public final boolean handleMessage(PacketReader reader) {
        if (!reader.readString().equals("ROSTER")) {
            return false;
        }
        String id = reader.readString();
        String nick = reader.readString();
        int status = BuddyRegistry.statusCode(reader.readString());
        String statusMessage = reader.readString();
        String group = reader.readString();
        String type = reader.readString();
        BuddyEntry buddy = BuddyRegistry.getInstance().findBuddy(id);
        if (buddy != null) {
            buddy.name = nick;
            buddy.status = status;
            buddy.statusMessage = statusMessage;
        } else {
            // A contact in no group goes to "Others", as unknown senders do.
            String[] groups = new String[] { group.length() == 0 ? "Others" : group };
            BuddyRegistry.getInstance().addBuddy(id, nick, status, statusMessage, "", "", "", groups, type);
            // A contact on the stored ignore list stays hidden after a restart.
            BuddyRegistry.getInstance().findBuddy(id).ignored = MainController.getInstance().ignoreList.contains(id);
        }
        BuddyRegistry.getInstance().refreshAll();
        CanvasRegistry.getInstance().refreshAll();
        return true;
    }
}
