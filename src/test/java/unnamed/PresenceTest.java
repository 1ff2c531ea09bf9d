/*
 * Checks alice's presence as bob sees it, through the ONLINEFRIENDS lines the server sends him,
 * while she picks statuses and manages custom ones on the phone. One test covers the whole path: a
 * plain status, six custom statuses of which five are kept, an edit, a delete, a status with a
 * smiley, and a restart after which the same rows must be listed. rows() reads the custom rows off
 * the StatusCanvas list, and customStatus() enters one from the roster.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

/** Presence: pick a status that contacts see; add, edit and delete custom statuses, five at most, kept over a restart. */
public class PresenceTest {

    /**
     * Joins the names of the custom rows, each followed by ";". It starts at index 6, so the first
     * six list entries are the fixed rows; with mood 2 to mood 6 kept it gives "mood 2;mood 3;mood
     * 4;mood 5;mood 6;".
     */
    static String rows() {
        ListScreen list = (ListScreen) registry().getCanvas("StatusCanvas");
        String text = "";
        for (int i = 6; i < list.entries.size(); i++) {
            text += ((ObjectEntry) list.entries.elementAt(i)).name + ";";
        }
        return text;
    }

    /** From the roster: My Status, then the Custom Status form (Change). */
    static void customStatus(String text) throws Exception {
        menu("My Status");
        waitForScreen("StatusCanvas");
        menu("Custom Status");
        waitForScreen("CUSTOMSTAT");
        // The second row holds the text; after typing, the row below it is the button that sends
        // the status and closes the form back to the roster.
        key(DOWN);
        key(FIRE);
        type(text, "Ok");
        key(DOWN);
        key(FIRE);
        waitForScreen("RosterCanvas2");
    }

    @Test
    public void presenceAndCustomStatuses() throws Exception {
        start();
        logIn(ALICE);
        String aliceId = ALICE + "@server.example";
        String bobId = BOB + "@server.example";
        Peer bob = new Peer(BOB, PASSWORD);
        // Right after log-in bob sees alice as AVAILABLE.
        bob.waitFor("ONLINEFRIENDS|" + bobId + "|" + aliceId + "|AVAILABLE|");

        menu("My Status");
        waitForScreen("StatusCanvas");
        // Two rows down is the status sent as AWAY.
        keys(DOWN, 2);
        key(FIRE);
        bob.waitFor("ONLINEFRIENDS|" + bobId + "|" + aliceId + "|AWAY|");
        waitForScreen("RosterCanvas2");

        // Each new custom status is sent as AVAILABLE(text); after six of them the list keeps
        // five, with the oldest, mood 1, dropped.
        for (int i = 1; i <= 6; i++) {
            customStatus("mood " + i);
            bob.waitFor("ONLINEFRIENDS|" + bobId + "|" + aliceId + "|AVAILABLE(mood " + i + ")|");
        }
        menu("My Status");
        waitForScreen("StatusCanvas");
        assertEquals("mood 2;mood 3;mood 4;mood 5;mood 6;", rows());
        // Six rows down reaches index 6, the first custom row, mood 2.
        keys(DOWN, 6);
        menu("Edit Status");
        waitForScreen("CUSTOMSTAT");
        key(FIRE);
        // Row 3 of this choice is the one that makes bob see DND below.
        choose(3);
        key(DOWN);
        key(FIRE);
        type("busy now", "Ok");
        key(DOWN);
        key(FIRE);
        bob.waitFor("ONLINEFRIENDS|" + bobId + "|" + aliceId + "|DND(busy now)|");
        menu("My Status");
        waitForScreen("StatusCanvas");
        // The edited row takes the place of mood 2 instead of being added at the end.
        assertEquals("busy now;mood 3;mood 4;mood 5;mood 6;", rows());
        // Seven rows down is index 7, mood 3, which Delete Status removes while the list stays
        // open.
        keys(DOWN, 7);
        menu("Delete Status");
        assertEquals("busy now;mood 4;mood 5;mood 6;", rows());
        menu("Close");
        customStatus("so :) glad"); // a smiley between words
        menu("My Status");
        waitForScreen("StatusCanvas");
        // After the delete four custom rows remain at indexes 6 to 9, so the new one is at index
        // 10.
        keys(DOWN, 10);
        key(FIRE); // the kept row is sent again with its words apart
        bob.waitFor("ONLINEFRIENDS|" + bobId + "|" + aliceId + "|AVAILABLE(so :) glad)|");
        // The kept row holds what replaceTags makes of the text, so the expected row is built the
        // same way.
        String glad = InlineSpriteText.getInstance().replaceTags("so :) glad") + ";";

        // The app starts logged out; both dialogs are declined, and the custom rows must still be
        // listed as before, read back from storage.
        restart();
        waitForDialog("Log in now");
        key(RIGHT_SOFT);
        waitForDialog("change");
        key(RIGHT_SOFT);
        keys(DOWN, 2);
        key(FIRE);
        waitForScreen("StatusCanvas");
        assertEquals("busy now;mood 4;mood 5;mood 6;" + glad, rows());
    }
}
