package unnamed;

import java.text.SimpleDateFormat;

import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

/** The session: keep-alive in silence, CHANGEHOST, log off, connecting again, and a connection lost to another log-in. */
public class SessionTest {

    @Test
    public void keepsAliveLogsOffConnectsAgainToTheNewHostAndLosesTheConnection() throws Exception {
        watchOutput();
        System.setProperty("chatserver.host", "chat2.server.example");
        start();
        logIn(ALICE);
        waitForOutput(">> #1 CHANGEHOST\\|chat2.server.example\\|");
        String last = waitForOutput("(\\S+) << #1 TOTD\\|GET\\|"); // the last request of the log-in
        String alive = null;
        for (int tries = 0; alive == null; tries++) { // a minute of silence, then IMALIVE
            try {
                alive = waitForOutput("(\\S+) << #1 IMALIVE\\|");
            } catch (AssertionError e) {
                assertTrue(tries < 5);
            }
        }
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss.SSS");
        long silence = time.parse(alive).getTime() - time.parse(last).getTime();
        assertTrue("IMALIVE after " + silence + " ms", silence >= 60000 && silence < 65000);

        key(RIGHT_SOFT);
        launch("Log Off");
        waitForScreen("LogOffList");
        key(FIRE); // the last row, this program's own session
        waitForDialog("logout from YehBA*");
        key(FIRE);
        waitForOutput("<< #1 LOGOUT\\|");
        waitForDialog("Your connection has been closed.");
        key(FIRE);

        launch("Login"); // the next connect goes to the host CHANGEHOST named
        waitForDialog("Log in now as " + ALICE);
        key(FIRE);
        waitForOutput("-- #2 connected from \\S+ to /127.0.0.2");
        logInForm();

        new Peer(ALICE, PASSWORD); // logged in elsewhere: the server ends this session
        waitForOutput(">> #2 LOGOUT\\|");
        waitForDialog("Your connection has been closed.");
    }
}
