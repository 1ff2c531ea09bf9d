/*
 * Handles two server packets, chosen by their first token. TOTD shows its text in a message box.
 * AVATAR|DATA stores the image bytes in the "FileSystem" store. Our own avatar is also decoded
 * into MainController.myAvatar. A buddy's avatar is recorded in the avatar registry, both stored
 * and in memory, and the buddy's hash is updated and its image resized. Any other first token
 * returns false so that a different handler can take the packet.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Handles avatar data and the tip of the day:
 * AVATAR|DATA|id|hash|len|bytes (len 0 = no avatar) and TOTD|text|
 */
public final class ChatCanvasDispatcher implements PacketHandler
{
    public ChatCanvasDispatcher() {
    }

    public final boolean handleMessage(PacketReader reader) {
        MainController ui = MainController.getInstance();
        String command = reader.readString();
        if (command.equals("TOTD")) {
            ui.showMessage("Tip of the Day", reader.readString(), 0);
            return true;
        }
        if (!command.equals("AVATAR")) {
            return false;
        }
        // An AVATAR packet whose second token is not DATA is still reported as handled, because
        // the method falls through to return true.
        if (reader.readString().equals("DATA")) {
            String id = reader.readString();
            String hash = reader.readString();
            // The length arrives as text; it is parsed before any bytes are read, so it decides
            // how many bytes readBytes takes.
            int length = Integer.parseInt(reader.readString());
            if (id.equals(ui.selfId)) {
                // A zero length for our own id means the server has no avatar for us, so we are
                // asked to upload one instead of decoding.
                if (length == 0) {
                    ui.showDialog(1, "You have no avatar yet. Would you like to upload one?", "", 23);
                    return true;
                }
                byte[] data = reader.readBytes(length);
                FileStore.getInstance().putBytes("FileSystem", "avatar/myavatar", data, 'I');
                // Scaled as at start-up: to 13% of the screen height when that is under 40.
                Image avatar = Image.createImage(data, 0, length);
                // Example: a screen height of 240 gives 31, under 40, so the image becomes 31x31;
                // a height of 320 gives 41 and the decoded size is kept.
                int size = CanvasRegistry.getInstance().screenHeight * 13 / 100;
                if (size < 40) {
                    avatar = ImageUtils.scaleImage(avatar, size, size);
                }
                ui.myAvatar = avatar;
            } else if (length > 0) {
                // The avatar is stored under the buddy id, which the registry maps it to.
                byte[] data = reader.readBytes(length);
                FileStore.getInstance().putBytes("FileSystem", "avatar/" + id, data, 'I');
                FileStore.getInstance().putBytes("AvatarRegistry", id, id.getBytes(), 'S');
                ui.avatarRegistry.put(id, id.getBytes());
                // The bytes and registry entry are written even for an unknown id; only a buddy
                // already in the list gets the new hash and a resized image.
                BuddyEntry buddy = BuddyRegistry.getInstance().findBuddy(id);
                if (buddy != null) {
                    buddy.avatarHash = hash;
                    ui.resizeAvatar(buddy);
                }
            }
        }
        return true;
    }
}
