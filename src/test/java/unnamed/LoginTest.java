/*
 * Logs alice in several ways on a fresh phone. Her number is checked first and answered Y. Three
 * wrong passwords follow: the first two show "Login Failed" and the third makes the program ask
 * for the password to be sent. Forgot Password then sends its own request. The right password is
 * entered with "Sign in automatically" ticked, and the presence, avatar and tip-of-the-day steps
 * are checked. The Lobby room is bookmarked, and after a restart the remembered password logs in
 * without the form and the bookmark is refreshed. lobbyRow maps the Lobby room to its row in the
 * room list.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

/** Log in: the number is checked, the log-in form or the remembered password, wrong passwords, forgot password. */
public class LoginTest {

    /** The row of the room Lobby in the room list (bookmark rows first), or -1. */
    static int lobbyRow(RoomListForm rooms) throws Exception {
        // Rows list the bookmarks first, then the root rooms, so the row is the bookmark count
        // plus the index: with 2 bookmarks and Lobby at index 1 the row is 3.
        java.util.Vector root = (java.util.Vector) field(rooms, "rootRooms");
        for (int i = 0; i < root.size(); i++) {
            if (root.elementAt(i) instanceof ChatRoom && ((ChatRoom) root.elementAt(i)).name.equals("Lobby")) {
                return MainController.getInstance().bookmarkRooms.size() + i;
            }
        }
        // -1 while the list has not yet arrived, which keeps the wait below polling.
        return -1;
    }

    @Test
    public void logsInByFormThenByTheRememberedPassword() throws Exception {
        watchOutput();
        start();
        reachLogInForm(ALICE);
        // Frame number 1 exactly: the number check is the first frame of this run.
        waitForOutput(">> #1 D3S\\|CHECKID\\|Y\\|");

        logInWith("wrong", false);
        waitForDialog("Login Failed");
        key(FIRE);
        logInWith("wrong", false);
        waitForDialog("Login Failed");
        key(FIRE);
        // No "Login Failed" follows the third wrong password; the program sends PWRET for alice's
        // number instead.
        logInWith("wrong", false);
        waitForOutput("<< #1 D3S\\|PWRET\\|" + ALICE + "\\|");
        waitForDialog("Your password has been sent");
        key(FIRE);

        launch("Login"); // "Log in now as ..." connects again
        waitForDialog("Log in now as " + ALICE);
        key(FIRE);
        waitForScreen("LoginCanvas");
        // Three DOWN presses move from the password field to Forgot Password.
        keys(DOWN, 3); // Forgot Password
        key(FIRE);
        waitForOutput("<< #\\d+ D3S\\|RETPASS\\|" + ALICE + "\\|");
        waitForDialog("Your password has been sent");
        key(FIRE);

        launch("Login");
        waitForDialog("Log in now as " + ALICE);
        key(FIRE);
        // Ticking the box is what lets the restart below log in without the form.
        logInWith(PASSWORD, true);
        waitForOutput(">> #\\d+ XLOGIN\\|SUCCESS\\|");
        waitForDialog("Login Complete");
        waitForScreen("RosterCanvas2");
        waitForOutput("<< #\\d+ PRESENCE\\|1\\|");
        waitForOutput("<< #\\d+ AVATAR\\|GET\\|" + ALICE + "@server.example\\|");
        // The tip text is captured from the TOTD frame and later matched against the dialog, once
        // the avatar offer has been declined.
        String tip = waitForOutput(">> #\\d+ TOTD\\|([^|]*)\\|");
        key(FIRE);
        waitForDialog("no avatar yet");
        key(RIGHT_SOFT);
        waitForDialog(tip);
        key(FIRE);

        key(RIGHT_SOFT); // bookmark a room, to be refreshed after the next login
        launch("Chat Rooms");
        waitForScreen("RoomListCanvas");
        menu("List Rooms");
        final RoomListForm rooms = (RoomListForm) registry().getCanvas("RoomListCanvas");
        waitFor("the Lobby row", new Check() {
            public boolean ok() throws Exception {
                return lobbyRow(rooms) >= 0;
            }
        });
        // Assumes the selection starts on row 0, so lobbyRow presses land on Lobby.
        keys(DOWN, lobbyRow(rooms));
        menu("Bookmark Room");
        key(RIGHT_SOFT);

        restart(); // the remembered password logs in without the form
        waitForDialog("Log in now as " + ALICE);
        key(FIRE);
        waitForDialog("Login Complete");
        assertEquals(ALICE + "@server.example", MainController.getInstance().selfId);
        // The bookmarked Lobby is refreshed after the log-in, which shows the bookmark was saved.
        waitForOutput("<< #\\d+ CHAT\\|REFRESH\\|Lobby\\|");
    }
}
