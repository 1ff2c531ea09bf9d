package unnamed;

import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

/** Settings: the remembered password, alert levels, avatars, clock and the smiley pack choice are saved and read back at the next start. */
public class SettingsTest {

    /** On the open form page: moves down to the item with the given name. */
    static void selectItem(String name) throws Exception {
        FormCanvas form = (FormCanvas) registry().getCurrentScreen();
        Vector items = (Vector) field(form, "items");
        while (!((Component) items.elementAt(((Integer) field(form, "selectedIndex")).intValue())).name.equals(name)) {
            key(DOWN);
        }
    }

    @Test
    public void settingsAreSavedReadBackAndTakeEffect() throws Exception {
        start();
        logIn(ALICE); // the first login also brings the server's "ocean" pack, a second ";)" picture
        assertEquals(2, InlineSpriteText.getInstance().getGroup(";)").sprites.size());
        key(RIGHT_SOFT);
        launch("Settings");
        waitForScreen("SettingCanvas");
        key(FIRE); // the alias: its text box offers the smiley picker, and Back there returns to it
        type("ali", "Insert");
        waitFor("the smiley picker", new Check() {
            public boolean ok() throws Exception {
                return nativeScreen() instanceof javax.microedition.lcdui.List;
            }
        });
        command("Back");
        assertEquals("ali", ((javax.microedition.lcdui.TextBox) nativeScreen()).getString());
        command("Insert"); // a picked smiley goes in at the cursor, after "ali"
        choose(0);
        assertEquals("ali" + MainController.getInstance().getEmoticonList().getString(0),
                ((javax.microedition.lcdui.TextBox) nativeScreen()).getString());
        command("Back");
        key(DOWN);
        key(FIRE); // remember the password
        key(RIGHT); // Alerts & Sounds
        key(FIRE);
        choose(1); // vibrate 1
        key(DOWN);
        key(FIRE);
        choose(5); // volume 5
        key(RIGHT); // Misc. Settings
        key(FIRE); // hide the avatars
        key(DOWN);
        key(FIRE); // show the clock
        keys(RIGHT, 2); // Smiley Manager
        selectItem(";)");
        key(RIGHT); // the ocean pack's picture
        key(RIGHT_SOFT); // close: saved
        waitForScreen("MenuCanvas");
        assertTrue(registry().showClock);
        assertEquals(1, InlineSpriteText.getInstance().getGroup(";)").index);

        restart();
        waitForDialog("Log in now as " + ALICE);
        key(FIRE);
        waitForDialog("Login Complete"); // with the remembered password
        MessageSender connection = MessageSender.getInstance();
        assertEquals("1", connection.vibrateLevel);
        assertEquals("5", connection.volumeLevel);
        assertTrue(registry().showClock);
        assertFalse(MainController.getInstance().showAvatar);
        assertEquals(1, InlineSpriteText.getInstance().getGroup(";)").index);
        assertTrue(AvatarSet.getInstance().byLabel.containsKey("diving")); // the pack's status is kept too
    }
}
