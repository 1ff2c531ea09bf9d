package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

/**
 * The chat session: the one socket client of the application. It holds the login state and
 * builds every request the client sends.
 */
public final class MessageSender extends SocketClient
{
    private static MessageSender instance;
    public MainController owner;
    public String mobileNumber;
    public String alias;
    public String pendingAlias;
    public String domain;
    public String pin;
    public String email;
    public String password;
    public String mode;
    public int enrollNumber;
    public boolean connected;
    public int loginFailures;
    public Vector onlineNetworks;
    public String volumeLevel;
    public String vibrateLevel;
    public String blogAlias;
    public String[] pendingFile;
    public String photoAlbumId;

    private MessageSender() {
        // The owner is set by MainController.initialize, which builds this instance itself.
        this.mobileNumber = "";
        this.alias = "You";
        this.pendingAlias = "";
        this.email = "";
        this.password = "";
        this.mode = "";
        this.onlineNetworks = new Vector();
        this.volumeLevel = "3";
        this.vibrateLevel = "3";
        this.blogAlias = "";
        this.photoAlbumId = "";
    }

    public static MessageSender getInstance() {
        if (instance == null) {
            instance = new MessageSender();
        }
        return instance;
    }

    public PacketReader parseMessage(byte[] payload) {
        PacketReader reader = new PacketReader();
        reader.setData(payload);
        return reader;
    }

    public void onError(String message, int code) {
        // Code 3 is a failed connect.
        this.owner.dismissProgress();
        this.owner.showMessage("ERROR", "Unable to connect to the server. Please try again later.", 3);
    }

    public void onDisconnect() {
        if (this.connected) {
            this.showAlert("Your connection has been closed.", 3);
        }
        this.connected = false;
        this.onlineNetworks.removeAllElements();
    }

    public void disconnect() {
        super.disconnect();
        // A new CONNECTSUCCESS is needed before the session is ready again.
        this.domain = null;
    }

    /** True once the socket is open and the server has answered CHECKCON. */
    public boolean isReady() {
        return this.isConnected() && this.domain != null;
    }

    public void setOption(String key, String value) {
        this.send("OPTION|" + key + "|" + value + "|");
    }

    public void login(String id, String password) {
        this.owner.selfId = id + "@" + this.domain;
        MessageStore.getInstance().setOwnAddress(this.owner.selfId);
        this.send("XLOGIN|YB|" + id + "|" + password + "|" + this.mode + "|");
    }

    /** Logs in to a gateway network account (yahoo, google, msn, ICQ, AIM). */
    public void login(String type, String name, String password, String mode) {
        this.send("XLOGIN|" + type + "|" + name + "|" + password + "|" + mode + "|");
    }

    public void setPresence(int code, String text) {
        this.send("PRESENCE|" + code + "|" + text + "|");
    }

    public void submitPin(String number, String pin) {
        this.send("YMV|VERIFY|" + number + "|" + pin + "|");
    }

    public void enroll(String number, String password, String email, String mode) {
        this.send("D3S|ENROLL|" + number + "|" + password + "|" + email + "|" + mode + "|");
    }

    public void addContact(String id, String nick) {
        this.send("ADDFRIEND|" + id + "|" + nick + "|");
    }

    public void editContact(String id, String nick) {
        this.send("EDITFRIEND|" + id + "|" + nick + "|");
    }

    public void joinRoom(String room) {
        this.send("CHAT|JOIN|" + room + "||");
    }

    public void changeAlias(String alias) {
        // The alias is committed when the server answers CHAT|ALIAS|DONE.
        this.pendingAlias = alias;
        this.send("CHAT|ALIAS|" + alias + "|");
    }

    public void requestWidget(String id) {
        this.send("WIDGET|GET|" + id + "|");
    }

    public void broadcast(String[] ids, String message) {
        for (int i = 0; i < ids.length; i++) {
            this.send("SENDMSG|CHAT|" + ids[i] + "|" + message + "|");
        }
    }

    public void submitForm(String hint, String data) {
        this.send("FORM|" + hint + "|" + data + "|");
    }

    public void inviteToRoom(String room, String[] ids) {
        for (int i = 0; i < ids.length; i++) {
            this.send("CHAT|INVITE|" + room + "|" + ids[i] + "|");
        }
    }

    /**
     * Sends a photo as "SENDFILE|target|len|" followed by the raw bytes. The history entry is
     * kept until the server answers SENDFILE|COMPLETE|address|, which gives it the address.
     */
    public void sendPhoto(String target, int length, byte[] data) throws IOException {
        this.pendingFile = new String[] { this.alias, Calendar.getInstance().getTime().toString(), "", target };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("SENDFILE|" + target + "|" + length + "|").getBytes());
        out.write(data, 0, length);
        this.sendBytes(out.toByteArray());
        out.close();
    }

    public void showAlert(String text, int timeout) {
        this.owner.showMessage("", text, timeout);
    }

    /** Repaints the screens, e.g. after a room message or member change. */
    public void refresh() {
        CanvasRegistry.getInstance().refreshAll();
    }
}
