/*
 * Drives photo sharing end to end, with alice logged in on the phone and bob as a scripted peer on
 * the server. The three tests run in name order and share the one log-in, so each starts on the
 * screen the one before left. Test a sends cat.png from the files, b receives photos from bob and
 * from a stranger, and c turns the photo history on, checks its rows, opens one and clears it. The
 * files are made before log-in, and the static bob is the peer every test talks to.
 */
package unnamed;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

/** Photos: share one from the phone's files, receive one and open it, the photo history. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotosTest {
    /**
     * Made once in the setup and shared by the three tests: it checks what alice sends and sends
     * photos to her.
     */
    static Peer bob;

    @BeforeClass
    public static void logInAsAlice() throws Exception {
        start();
        // Two files go under photos/, but the folder is later expected to list only ".." and
        // cat.png, so notes.txt is a file the list must leave out.
        picture("photos/cat.png", 64, 48);
        picture("photos/notes.txt", 4, 4);
        logIn(ALICE);
        bob = new Peer(BOB, PASSWORD);
    }

    @Test
    public void a_sharesAPhotoFromTheFilesWithAContact() throws Exception {
        // The roster is the first screen after log-in; one row down from the top is bob.
        waitForScreen("RosterCanvas2");
        key(DOWN); // bob
        menu("Communicate/Share a Photo");
        waitForScreen("FileListCanvas");
        key(FIRE); // the root "photos/"
        // The list fills in after the folder opens, so the rows are polled before any key moves
        // through them.
        waitFor("the photos folder", new Check() {
            public boolean ok() {
                return ((FileListForm) registry().getCanvas("FileListCanvas")).fileEntries.size() == 2; // "..", cat.png
            }
        });
        key(DOWN); // past ".."
        key(FIRE);
        waitForDialog("Sending Photo Completed");
        key(FIRE);
        // /proc/self/fd holds one link per descriptor the test JVM has open; any link resolving to
        // cat.png means the photo's stream stayed open after sending.
        for (java.io.File fd : new java.io.File("/proc/self/fd").listFiles()) { // the photo's file was closed
            assertTrue(!fd.getCanonicalPath().endsWith("cat.png"));
        }
        // Bob gets alice's full id and the URL the server gave the upload; the URLs count up per
        // photo in this run, and cat.png is the first.
        bob.waitFor("ALBUM|SHARE|" + ALICE + "@server.example|http://images.example/p/1.png|");
        // Read by reflection from the private vector; element 0 is the record of this send, and
        // index 3 holds the receiver's full id. It is there even though test c only turns the
        // history option on later.
        String[] sent = (String[]) ((java.util.Vector) field(MainController.getInstance(), "photoHistory")).elementAt(0);
        assertEquals(BOB + "@server.example", sent[3]);
    }

    @Test
    public void b_receivesASharedPhotoViewsAndOpensIt() throws Exception {
        // The returned array is passed to openViewedPicture together with the URL expected for the
        // photo on show.
        String[] request = watchPlatformRequests();
        // picture() returns the generated 90x60 file, whose bytes bob sends to alice in one
        // SENDFILE.
        bob.sendWithBytes("SENDFILE|" + ALICE + "|", java.nio.file.Files.readAllBytes(picture("dog.png", 90, 60).toPath()));
        waitForDialog("bob  is sending you a picture");
        key(LEFT_SOFT); // view it
        waitForScreen("PhotoViewer");
        // Kept so the later check can tell that the viewer's item was replaced.
        final Component first = ((FormCanvas) registry().getCurrentScreen()).getItem(0);
        // The viewer scales the photo to 70 percent of the screen width: on a 176-pixel-wide
        // screen that is 176 * 70 / 100 = 123 with integer division, so the 90-pixel dog.png is
        // drawn wider than it is.
        assertEquals(registry().screenWidth * 70 / 100, ((javax.microedition.lcdui.Image) field(first, "image")).getWidth());
        bob.sendWithBytes("SENDFILE|" + ALICE + "|", java.nio.file.Files.readAllBytes(picture("cow.png", 40, 60).toPath()));
        waitForDialog("bob  is sending you a picture");
        // No new viewer screen opens; item 0 of the open one is swapped, which the wait below
        // checks.
        key(LEFT_SOFT); // the open viewer shows this one
        waitFor("the new photo", new Check() {
            public boolean ok() throws Exception {
                return ((FormCanvas) registry().getCanvas("PhotoViewer")).getItem(0) != first;
            }
        });
        // dog.png was the second upload and cow.png the third, hence the 3 in the URL.
        openViewedPicture(request, "http://images.example/p/3.png"); // the new photo
        key(DOWN);
        key(FIRE); // Close
        waitForScreen("RosterCanvas2");
        // Not being a contact, the sender is named in the dialog by the full id instead of a name.
        Peer carol = Peer.enroll("63920000003", PASSWORD); // not in alice's contacts
        carol.sendWithBytes("SENDFILE|" + ALICE + "|", java.nio.file.Files.readAllBytes(picture("hen.png", 20, 20).toPath()));
        waitForDialog("63920000003@server.example  is sending you a picture");
        // Declining leaves the roster on screen, which is where test c starts.
        key(RIGHT_SOFT); // not now
    }

    @Test
    public void c_photoHistoryListsViewsAndClears() throws Exception {
        key(RIGHT_SOFT); // close the contacts
        launch("History");
        waitForScreen("HistoryCanvas");
        // The first row is the history checkbox; the row below it is Save.
        key(FIRE); // "Keep the shared photo history" on
        key(DOWN);
        key(FIRE); // Save
        assertTrue(MainController.getInstance().photoHistoryEnabled);
        bob.sendWithBytes("SENDFILE|" + ALICE + "|", java.nio.file.Files.readAllBytes(picture("bird.png", 30, 30).toPath()));
        // Only the end of the dialog text is matched.
        waitForDialog("is sending you a picture");
        key(RIGHT_SOFT); // not now

        String[] request = watchPlatformRequests();
        launch("History");
        waitForScreen("HistoryCanvas");
        menu("Photo History");
        waitForScreen("PhotoHisList");
        ListScreen list = (ListScreen) registry().getCurrentScreen();
        // Two rows: cat.png sent in test a and bird.png just received. dog.png, cow.png and
        // hen.png came while the history was off and are not listed.
        assertEquals(2, list.entries.size());
        assertEquals("Send to: " + BOB + "@server.example", ((ObjectEntry) list.entries.elementAt(0)).name);
        // Received rows show the sender's name, sent rows the receiver's full id.
        assertEquals("Sender: bob", ((ObjectEntry) list.entries.elementAt(1)).name);
        key(FIRE); // view the sent one
        waitForDialog("view it");
        key(LEFT_SOFT);
        waitForScreen("PhotoViewer");
        // The sent photo keeps the URL it got in test a.
        openViewedPicture(request, "http://images.example/p/1.png");
        key(RIGHT_SOFT);
        waitForScreen("PhotoHisList");
        menu("Clear All");
        waitForDialog("clear all Photo History");
        key(LEFT_SOFT);
        waitFor("an empty list", new Check() {
            public boolean ok() throws Exception {
                return ((ListScreen) registry().getCanvas("PhotoHisList")).entries.size() == 0;
            }
        });
        restart();
        // After the restart the history is read back in, so an empty vector shows the clearing was
        // stored and not only shown.
        assertEquals(0, ((java.util.Vector) field(MainController.getInstance(), "photoHistory")).size());
    }
}
