package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

/** The program starts: splash, launcher menu, the first-start prompt, keys, dialogs, close back, minimise and resume. */
public class LauncherTest {

    @Test
    public void startsOnTheLauncherAndItsKeysOpenAndCloseScreens() throws Exception {
        start();
        waitForDialog("enter your mobile number");
        key(RIGHT_SOFT); // "No" to the enrollment prompt
        assertNull(dialog());
        waitForScreen("MenuCanvas");

        key(DOWN); // Contacts -> Chat Rooms
        assertEquals("Chat Rooms", registry().getCurrentItem().text);
        key(FIRE);
        waitForScreen("RoomListCanvas");
        key(RIGHT_SOFT);
        waitForScreen("MenuCanvas");

        key(RIGHT_SOFT); // Exit? -> No
        waitForDialog("exit");
        key(RIGHT);
        key(FIRE);
        assertNull(dialog());
        assertTrue(registry().isShowing("MenuCanvas"));

        Object midlet = field(MainController.getInstance(), "midlet");
        MainController.getInstance().minimize();
        ((org.d3s.main.YBMidlet) midlet).pauseApp();
        ((org.d3s.main.YBMidlet) midlet).startApp();
        waitForScreen("MenuCanvas");
    }
}
