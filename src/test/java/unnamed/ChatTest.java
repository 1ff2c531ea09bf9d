/*
 * Runs one chat end to end on the emulated phone against a peer client. It checks the sent text
 * and its smiley tag, where the smiley sprite is drawn, and the unread ticker. It also checks the
 * tone and vibration for an incoming message while the contact list is showing, and the row
 * created for a sender who is not a contact.
 */
package unnamed;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

/** One-to-one chat: send and receive with tone and unread ticker, smileys in the text, unknown senders. */
public class ChatTest {

    /**
     * Returns the first registered message whose second element is "chatTicker", or null when
     * there is none.
     */
    static String[] chatTicker() {
        for (int i = 0; i < registry().messages.size(); i++) {
            String[] m = (String[]) registry().messages.elementAt(i);
            if (m[1].equals("chatTicker")) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void chatWithAContact() throws Exception {
        start();
        logIn(ALICE);
        String aliceId = ALICE + "@server.example";
        final String bobId = BOB + "@server.example";
        Peer bob = new Peer(BOB, PASSWORD);
        ContactsTest.openChat(bobId, "bob");
        key(FIRE);
        type("hi bob :)", "Send");
        assertTrue(bob.waitFor("RETMSG|CHAT|" + bobId + "|" + aliceId + "|").endsWith("|hi bob :)|"));
        ChatSession chat = MessageStore.getInstance().findConversation(bobId);
        String line = ((ChatMessage) chat.messages.elementAt(0)).parts[0];
        // The stored line starts with the sender's nick and carries a smiley tag somewhere after
        // its start.
        assertTrue(line, line.startsWith("alice: hi bob") && line.indexOf("<S000}") > 0);
        ChatCanvas canvas = (ChatCanvas) registry().getCanvas("ChatCanvas");
        final Sprite smiley = ImageCache.getInstance().getSprite("/image/smiley.png");
        // The cached sprite is moved to the origin first, so only a later paint that places it
        // past the text can satisfy the wait. This relies on the cache returning the same sprite
        // instance that the canvas paints.
        smiley.setPosition(0, 0);
        waitFor("the smiley drawn after the text", new Check() {
            public boolean ok() {
                return smiley.getX() > 20;
            }
        });
        assertTrue(smiley.getX() < canvas.x + canvas.width && smiley.getY() > canvas.y && smiley.getY() < canvas.y + canvas.height);

        key(RIGHT_SOFT);
        waitForScreen("RosterCanvas2");
        java.util.Vector vibrations = watchVibrations();
        bob.send("SENDMSG|CHAT|" + aliceId + "|how are you|");
        waitFor("the unread ticker", new Check() {
            public boolean ok() {
                String[] m = chatTicker();
                // After a single incoming message, the ticker names the sender and its fifth
                // element reads "1".
                return m != null && m[0].equals("bob") && m[4].equals("1");
            }
        });
        assertNotNull(field(ToneManager.getInstance(), "player"));
        assertEquals(new Integer(1500), vibrations.elementAt(0));
        key(FIRE);
        waitForScreen("ChatCanvas");
        waitFor("the ticker to clear", new Check() {
            public boolean ok() {
                return chatTicker() == null;
            }
        });
        // Alice's sent line plus bob's incoming one.
        assertEquals(2, chat.messages.size());

        Peer carol = Peer.enroll("63920000003", PASSWORD);
        carol.send("SENDMSG|CHAT|" + aliceId + "|remember me?|");
        key(RIGHT_SOFT);
        waitForScreen("RosterCanvas2");
        // A sender who is not in the roster gets a row with a placeholder name, shown at status
        // index 1.
        ContactsTest.waitForRow("63920000003@server.example", "unknown0003", 1);
    }
}
