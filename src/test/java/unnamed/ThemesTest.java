package unnamed;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

/** The server's "ocean" pack (a smiley, a status and a colour theme): smileys in chat, deleting packs, themes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ThemesTest {
    /**
     * Expected MENU_BOX_FILL values of the MenuCanvas theme with Ocean applied and with the
     * default theme.
     */
    static final int OCEAN_MENU_FILL = 0xE6F2FF, DEFAULT_MENU_FILL = 0x1E2A3A;

    /** Picks the row with the given text in the native List that is open. */
    static void chooseRow(String text) throws Exception {
        // The list may not be on screen yet when this is called, and the cast below would fail
        // without the wait.
        waitFor("a list", new Check() {
            public boolean ok() throws Exception {
                return nativeScreen() instanceof List;
            }
        });
        List list = (List) nativeScreen();
        // Picks the first row whose text equals the given text exactly.
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) {
                choose(i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** On the Smiley or Status Manager page: picks the pack, Delete, Yes. */
    static void deletePack(String tag, String kind) throws Exception {
        key(FIRE);
        chooseRow(tag);
        // Any kind other than "smiley" selects the status delete item.
        SettingsTest.selectItem(kind.equals("smiley") ? "delSmiley" : "delStatus");
        key(FIRE);
        waitForDialog("Delete the " + tag + " " + kind + " pack?");
        key(FIRE);
        waitForDialog(tag + " " + kind + " pack deleted");
        key(FIRE);
    }

    /** After a restart: "No" to logging in and "No" to changing the number. */
    static void stayOffline() throws Exception {
        waitForDialog("Log in now as");
        key(RIGHT_SOFT);
        waitForDialog("change  the number");
        key(RIGHT_SOFT);
        waitForScreen("MenuCanvas");
    }

    /**
     * Reads the fill from the live MenuCanvas theme, so it shows which theme is in effect right
     * now.
     */
    static int menuFill() {
        return registry().getCanvas("MenuCanvas").theme.getInt("MENU_BOX_FILL");
    }

    @Test
    public void a_smileyPickerInChatAndDeletingSmileyAndStatusPacks() throws Exception {
        start();
        logIn(ALICE);
        String bobId = BOB + "@server.example";
        Peer bob = new Peer(BOB, PASSWORD);
        ContactsTest.openChat(bobId, "bob");
        key(FIRE);
        type("wink ", "Insert");
        chooseRow(";)");
        // The picked row's text goes in after the typed "wink ".
        assertEquals("wink ;)", ((TextBox) nativeScreen()).getString());
        command("Send");
        assertTrue(bob.waitFor("RETMSG|CHAT|" + bobId).endsWith("|wink ;)|"));

        // Before deletion, ";)" has two pictures: the built-in one and the ocean pack's.
        assertEquals(2, InlineSpriteText.getInstance().getGroup(";)").sprites.size());
        assertTrue(AvatarSet.getInstance().byLabel.containsKey("diving"));
        key(RIGHT_SOFT);
        key(RIGHT_SOFT);
        launch("Settings");
        waitForScreen("SettingCanvas");
        keys(RIGHT, 4); // Smiley Manager
        deletePack("ocean", "smiley");
        launch("Settings");
        waitForScreen("SettingCanvas");
        keys(RIGHT, 5); // Status Manager
        deletePack("ocean", "status");
        // Deleting the smiley pack drops its second ";)" picture, and deleting the status pack
        // drops "diving".
        assertEquals(1, InlineSpriteText.getInstance().getGroup(";)").sprites.size());
        assertFalse(AvatarSet.getInstance().byLabel.containsKey("diving"));

        // After the restart, the deletions must have been saved: no "ocean" entries are left, and
        // the built-in "busy" status is still there.
        restart();
        assertEquals(1, InlineSpriteText.getInstance().getGroup(";)").sprites.size());
        assertNull(InlineSpriteText.getInstance().spriteLists.get("ocean"));
        assertNull(AvatarSet.getInstance().groupsByName.get("ocean"));
        assertTrue(AvatarSet.getInstance().byLabel.containsKey("busy"));
    }

    @Test
    public void b_themePackFromTheServerIsListedAppliedAndDeleted() throws Exception {
        // Works only after test a, whose restart leaves the "Log in now as" dialog open.
        stayOffline();
        launch("Themes");
        waitForScreen("ThemeList");
        ListScreen list = (ListScreen) registry().getCurrentScreen();
        // The list has two entries, the built-in theme and the pack's Ocean at index 1, so one
        // DOWN selects Ocean.
        assertEquals(2, list.entries.size());
        assertEquals("Ocean", ((ObjectEntry) list.entries.elementAt(1)).name);
        key(DOWN);
        key(FIRE);
        waitForDialog("take effect");
        key(FIRE);
        assertEquals(OCEAN_MENU_FILL, menuFill());

        restart();
        stayOffline();
        // The applied theme survives the restart.
        assertEquals(OCEAN_MENU_FILL, menuFill());
        launch("Themes");
        waitForScreen("ThemeList");
        key(DOWN);
        menu("Delete");
        waitForDialog("take effect");
        key(FIRE);
        list = (ListScreen) registry().getCanvas("ThemeList");
        assertEquals(1, list.entries.size());
        // Deleting the applied theme brings back the default fill at once, without a restart.
        assertEquals(DEFAULT_MENU_FILL, menuFill());

        restart();
        stayOffline();
        assertEquals(DEFAULT_MENU_FILL, menuFill());
        assertEquals(1, ((java.util.Vector) field(MainController.getInstance(), "themeList")).size());
    }
}
