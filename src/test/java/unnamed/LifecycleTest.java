/*
 * Runs three lifecycle tests in name order (a, b, c), which share one JVM and so one phone's
 * record stores. a starts the program and declines enrollment, then checks minimise and a pause
 * and resume. b restarts on that phone, turns history keeping on, exits through the question and
 * finds bob's history after the next start. c marks an error in the store and checks that a
 * restart resets the flag.
 */
package unnamed;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static unnamed.Phone.*;

/** Minimise and resume; exit after its question, which keeps the chat history; the error report of the last run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

    @Test
    public void a_minimiseAndResume() throws Exception {
        start();
        waitForDialog("enter your mobile number");
        key(RIGHT_SOFT);
        waitForScreen("MenuCanvas");
        // On the emulator the minimise key only brings up a dialog, so the pause and resume below
        // are called on the MIDlet directly.
        key(LEFT_SOFT); // Minimize: the emulator keeps the MIDlet on screen
        waitForDialog("no minimizing feature");
        key(FIRE);
        org.d3s.main.YBMidlet midlet = (org.d3s.main.YBMidlet) field(MainController.getInstance(), "midlet");
        midlet.pauseApp();
        midlet.startApp();
        waitForScreen("MenuCanvas");
        launch("Settings");
        waitForScreen("SettingCanvas");
    }

    @Test
    public void b_exitKeepsTheChatHistory() throws Exception {
        // Restarts because a has already started the program in this JVM.
        restart();
        logIn(ALICE);
        key(RIGHT_SOFT);
        launch("Settings");
        waitForScreen("SettingCanvas");
        // Three RIGHT presses move to the History Manager tab, where FIRE turns history keeping
        // on.
        keys(RIGHT, 3); // History Manager
        key(FIRE); // keep the chat history
        key(RIGHT_SOFT);
        waitForScreen("MenuCanvas");
        Peer bob = new Peer(BOB, PASSWORD);
        final String bobId = BOB + "@server.example";
        bob.send("SENDMSG|CHAT|" + ALICE + "@server.example|see you|");
        // Waits until the message has arrived, so there is history to keep when the program exits.
        waitFor("the message", new Check() {
            public boolean ok() {
                return MessageStore.getInstance().isKnown(bobId);
            }
        });
        key(RIGHT_SOFT); // Exit?
        waitForDialog("exit");
        final Object midlet = field(MainController.getInstance(), "midlet");
        key(FIRE);
        // The emulator drops the MIDlet's context once it is destroyed, so the exit has finished
        // before the next start.
        waitFor("the MIDlet to be destroyed", new Check() {
            public boolean ok() {
                return org.microemu.MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) == null;
            }
        });

        restart();
        // chatHistory is keyed by the full id, so bob's entry is looked up with the server suffix.
        java.util.Hashtable history = (java.util.Hashtable) field(MainController.getInstance(), "chatHistory");
        assertNotNull(history.get(bobId));
    }

    @Test
    public void c_theLastRunsErrorIsReadAtStartAndItsFlagReset() throws Exception {
        // Logging sets ERROR_FOUND to "true" in ErrorDB, and the next start reads it and writes
        // "false".
        ErrorLog.log("Error Posting Image in FileStore java.io.IOException");
        assertEquals("true", new String(FileStore.getInstance().getFile("ErrorDB", "ERROR_FOUND", true)));
        restart();
        assertEquals("false", new String(FileStore.getInstance().getFile("ErrorDB", "ERROR_FOUND", true)));
    }
}
