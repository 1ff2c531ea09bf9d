/*
 * Drives one history scenario end to end: alice logs in and turns history keeping on, then bob
 * sends eleven messages and a newly enrolled number sends two. After an exit and a restart, bob's
 * conversation holds only the newest ten, and the history list has two rows; bob's is viewed and
 * then cleared. selectBob steps the selection of a history list down to bob's row.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

/** Chat history: turned on in the history settings, capped, kept over a restart, listed, opened and cleared. */
public class HistoryTest {

    /**
     * Re-reads the selected entry after every DOWN press, and stops silently after ten presses if
     * bob's label never comes up.
     */
    static void selectBob(ListScreen list, String bobId) throws Exception {
        for (int i = 0; i < 10 && !((ObjectEntry) list.entries.elementAt(list.selectedIndex)).label.equals(bobId); i++) {
            key(DOWN);
        }
    }

    @Test
    public void historyIsKeptListedAndCleared() throws Exception {
        start();
        logIn(ALICE);
        String aliceId = ALICE + "@server.example";
        final String bobId = BOB + "@server.example";
        Peer bob = new Peer(BOB, PASSWORD);

        // Goes back to the launcher and opens its sixth entry, the history screen, where the
        // following presses switch history keeping on and return to the launcher.
        key(RIGHT_SOFT);
        waitForScreen("MenuCanvas");
        keys(DOWN, 5);
        key(FIRE);
        waitForScreen("HistoryCanvas");
        key(RIGHT);
        key(FIRE);
        keys(DOWN, 2);
        key(FIRE);
        waitForScreen("MenuCanvas");

        // Eleven messages, one more than the ten kept, so after the restart m1 is gone and the
        // oldest kept message is m2.
        for (int i = 1; i <= 11; i++) {
            bob.send("SENDMSG|CHAT|" + aliceId + "|m" + i + "|");
        }
        waitFor("the eleventh message", new Check() {
            public boolean ok() {
                ChatSession chat = MessageStore.getInstance().findConversation(bobId);
                return chat != null && chat.messages.size() == 11;
            }
        });
        // An unknown sender is added on its first message; its history is kept from then on.
        Peer carol = Peer.enroll("63920000003", PASSWORD);
        carol.send("SENDMSG|CHAT|" + aliceId + "|hi|");
        carol.send("SENDMSG|CHAT|" + aliceId + "|still there?|");
        waitFor("carol's messages", new Check() {
            public boolean ok() {
                ChatSession chat = MessageStore.getInstance().findConversation("63920000003@server.example");
                return chat != null && chat.messages.size() == 2;
            }
        });
        key(RIGHT_SOFT);
        waitForDialog("exit");
        key(FIRE);

        // The record stores survive restart, so the history written before the exit is loaded
        // again.
        restart();
        waitForDialog("Log in now");
        key(FIRE);
        logInForm();
        ContactsTest.openChat(bobId, "bob");
        ChatSession chat = MessageStore.getInstance().findConversation(bobId);
        // Traced: eleven sent minus the oldest one dropped gives ten.
        assertEquals(10, chat.messages.size());
        assertTrue(((ChatMessage) chat.messages.elementAt(0)).parts[0].endsWith("m2"));

        menu("Show Chat History");
        waitForScreen("ChatHisList");
        ListScreen list = (ListScreen) registry().getCanvas("ChatHisList");
        // One row for bob and one for the enrolled sender; no other peer has written.
        assertEquals(2, list.entries.size());
        selectBob(list, bobId);
        menu("View");
        waitForScreen("ChatCanvas");
        menu("Show Chat History");
        waitForScreen("ChatHisList");
        selectBob(list, bobId);
        menu("Clear");
        waitForDialog("clear bob chat history");
        key(FIRE);
        // After the clear only the enrolled sender's row is left, so the list shrinks from two
        // rows to one.
        waitFor("bob's history to go", new Check() {
            public boolean ok() {
                return ((ListScreen) registry().getCanvas("ChatHisList")).entries.size() == 1;
            }
        });
    }
}
