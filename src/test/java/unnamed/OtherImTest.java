package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

/** Other IM accounts: add (saved), list, log in to one network, delete (saved), log off one network, then all. */
public class OtherImTest {

    /** In the Add Other IM form: user name, password, the type's row, Register. */
    static void addAccount(String name, int type) throws Exception {
        waitForScreen("AddOtherIMCanvas");
        key(FIRE);
        type(name, "Ok");
        key(DOWN);
        key(FIRE);
        type("pw", "Ok");
        key(DOWN);
        key(FIRE);
        choose(type);
        key(DOWN);
        key(FIRE); // Register
        waitForScreen("OtherIMList");
    }

    static void waitForNetwork(final String network, final boolean online) throws Exception {
        waitFor(network + (online ? " online" : " offline"), new Check() {
            public boolean ok() {
                return MessageSender.getInstance().onlineNetworks.contains(network) == online;
            }
        });
    }

    /** From the contacts back to the launcher, then opens the given entry. */
    static void backTo(String entry) throws Exception {
        waitForScreen("RosterCanvas2");
        key(RIGHT_SOFT);
        launch(entry);
    }

    /** On the log-off list: the row with the given name, then Yes. */
    static void logOff(String name) throws Exception {
        waitForScreen("LogOffList");
        ListScreen list = (ListScreen) registry().getCurrentScreen();
        while (!((ObjectEntry) list.entries.elementAt(list.selectedIndex)).name.equals(name)) {
            key(DOWN);
        }
        key(FIRE);
        waitForDialog("logout from " + name);
        key(FIRE);
    }

    @Test
    public void addLogInDeleteAndLogOffOtherImAccounts() throws Exception {
        watchOutput();
        start();
        logIn(ALICE);
        key(RIGHT_SOFT);
        launch("Other IMs");
        waitForScreen("OtherIMList");
        menu("Add New Registration"); // the list is still empty
        addAccount("alice.y", 0); // Yahoo!
        menu("Add New Registration");
        addAccount("alice.g", 1); // Google
        menu("Close");
        launch("Other IMs");
        waitForScreen("OtherIMList");
        ListScreen list = (ListScreen) registry().getCurrentScreen();
        assertEquals(2, list.entries.size());

        key(FIRE); // log in to the first
        waitForOutput("<< #\\d+ XLOGIN\\|yahoo\\|alice.y\\|pw\\|");
        waitForNetwork("YAHOO", true);
        backTo("Other IMs");
        waitForScreen("OtherIMList");
        key(DOWN);
        menu("Login");
        waitForOutput("<< #\\d+ XLOGIN\\|google\\|alice.g\\|pw\\|");
        waitForNetwork("GTALK", true);
        backTo("Other IMs");
        waitForScreen("OtherIMList");
        menu("Delete IM"); // alice.y
        waitForScreen("MenuCanvas");

        launch("Log Off");
        logOff("YAHOO");
        waitForOutput("<< #\\d+ LOGOUT\\|YAHOO\\|");
        waitForNetwork("YAHOO", false);
        assertTrue(MessageSender.getInstance().onlineNetworks.contains("GTALK"));
        waitForScreen("MenuCanvas");
        launch("Log Off");
        logOff("YehBA*");
        waitForOutput("<< #\\d+ LOGOUT\\|\\s");
        waitForNetwork("GTALK", false);
        assertFalse(MessageSender.getInstance().connected);

        restart();
        assertEquals(1, ((java.util.Vector) field(MainController.getInstance(), "imAccounts")).size());
        assertEquals("alice.g", MainController.getInstance().getImAccount(0).name);
        assertEquals("google", MainController.getInstance().getImAccount(0).type);
    }
}
