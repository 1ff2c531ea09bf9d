/*
 * Drives the emulated phone through the avatar flows and checks the results against bob's
 * connected client and the app's own state. The two tests run in name order and share state: the
 * first leaves alice's avatar stored and keeps bob's client in a static field, and the second
 * restarts from that. Hashes of the picture bytes tie what the server forwards to the exact file
 * that was chosen.
 */
package unnamed;

import java.io.File;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

/** Avatars: the own one picked from the files, uploaded and kept; the contacts' ones fetched, stored and shown. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AvatarsTest {
    /**
     * Created by the first test and reused by the second, so the name ordering matters.
     */
    static Peer bob;

    static String md5(byte[] data) throws Exception {
        byte[] d = java.security.MessageDigest.getInstance("MD5").digest(data);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < d.length; i++) {
            // & binds before |, so the 0x100 bit forces three hex digits and substring(1) keeps a
            // zero-padded pair: byte 0x0a gives "10a", then "0a".
            sb.append(Integer.toHexString(0x100 | d[i] & 0xff).substring(1));
        }
        return sb.toString();
    }

    @Test
    public void a_ownAvatarIsPickedUploadedAndKeptAfterARestart() throws Exception {
        start();
        File me = picture("pictures/me.png", 50, 50);
        bob = new Peer(BOB, PASSWORD);
        reachLogInForm(ALICE);
        submitPassword();
        waitForDialog("no avatar yet");
        key(LEFT_SOFT); // upload one
        waitForDialog("");
        key(FIRE); // the tip of the day
        waitForScreen("FileListCanvas");
        key(FIRE); // "pictures/"
        // Waiting for two entries makes sure the folder listing has loaded before DOWN moves the
        // selection.
        waitFor("the pictures folder", new Check() {
            public boolean ok() {
                return ((FileListForm) registry().getCanvas("FileListCanvas")).fileEntries.size() == 2;
            }
        });
        key(DOWN);
        key(FIRE); // me.png
        // The update bob receives carries the hex MD5 of the picture file, which proves that this
        // file itself was uploaded.
        bob.waitFor("ONLINEFRIENDS|" + BOB + "@server.example|" + ALICE + "@server.example|AVAILABLE|update|"
                + md5(Files.readAllBytes(me.toPath())) + "|");

        restart();
        // Expected width after the restart is 13 percent of the screen height when that is under
        // 40, and 50 otherwise: a 240 px screen gives 31, while a 320 px screen gives 41 and so
        // 50.
        int size = registry().screenHeight * 13 / 100;
        assertEquals(size < 40 ? size : 50, MainController.getInstance().myAvatar.getWidth());
    }

    /** After a restart: "Log in now as ..?", the password, then the notes; no avatar offer now that one is kept. */
    static void logInAgain() throws Exception {
        waitForDialog("Log in now as " + ALICE);
        key(FIRE);
        submitPassword();
        waitForTipOfTheDay();
        key(FIRE);
        waitForScreen("RosterCanvas2");
    }

    static void waitForRowImage(final String id, final boolean avatar) throws Exception {
        waitFor(id + (avatar ? "'s avatar" : "'s presence icon") + " on the row", new Check() {
            public boolean ok() throws Exception {
                BuddyEntry b = BuddyRegistry.getInstance().findBuddy(id);
                java.util.Vector rows = ((ListScreen) registry().getCanvas("RosterCanvas2")).entries;
                for (int i = 0; i < rows.size(); i++) {
                    ObjectEntry row = (ObjectEntry) rows.elementAt(i);
                    // The row graphic is compared by identity with the buddy's scaled avatar. With
                    // avatar false, the check passes only when a scaled avatar exists but the row
                    // shows another image.
                    if (id.equals(row.label) && b.scaled != null && (row.graphic == b.scaled) == avatar) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void b_contactsAvatarIsFetchedStoredAndShownWhileShowAvatarIsOn() throws Exception {
        logInAgain();
        String id = BOB + "@server.example";
        bob.sendWithBytes("AVATAR|SET|", Files.readAllBytes(picture("bob.png", 80, 80).toPath()));
        waitForRowImage(id, true);
        // The stored avatar is scaled to twice the small font height less 4, so a 14 px font gives
        // a width of 24.
        assertEquals(UiTheme.smallFont.getHeight() * 2 - 4, BuddyRegistry.getInstance().findBuddy(id).scaled.getWidth());

        bob.close(); // offline: no new hash, so only the stored avatar can show
        restart();
        logInAgain();
        waitForRowImage(id, true);

        key(RIGHT_SOFT);
        launch("Settings");
        waitForScreen("SettingCanvas");
        keys(RIGHT, 2); // Misc. Settings
        key(FIRE); // "Show avatars" off
        key(RIGHT_SOFT);
        launch("Contacts");
        waitForRowImage(id, false);
    }
}
