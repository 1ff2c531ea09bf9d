/*
 * Exercises the contact list on the emulated phone against peer clients that log in, send protocol
 * lines and wait for what the app sends them. Roster rows are found by their label, which holds
 * the contact id for contacts and is null for group headers. A row's presence is checked by
 * comparing its graphic with the canvas's private status images. Every test begins through ready,
 * directly or through selectBobOnline, so each one resumes from the contact list after the single
 * log-in.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

/** Contacts: the list with presence, add/edit/info/delete, ignore, groups and broadcast, SMS invite. */
public class ContactsTest {

    /** Logs in as alice for the first test; the later tests of the class go on from the contact list. */
    static void ready() throws Exception {
        logInOnce();
        waitForScreen("RosterCanvas2");
    }

    /** The roster row of the contact with the given id, or null. */
    static ObjectEntry row(String id) throws Exception {
        RosterCanvas roster = (RosterCanvas) registry().getCanvas("RosterCanvas2");
        for (int i = 0; i < roster.entries.size(); i++) {
            ObjectEntry e = (ObjectEntry) roster.entries.elementAt(i);
            // Header rows have a null label, so they never match an id.
            if (id.equals(e.label)) {
                return e;
            }
        }
        return null;
    }

    static void waitForRow(final String id, final String text, final int status) throws Exception {
        waitFor("the row of " + id + " with " + text + " and status " + status, new Check() {
            public boolean ok() throws Exception {
                ObjectEntry e = row(id);
                // statusImages is private to the canvas and is read by reflection. The row's
                // graphic must be the very object at the status index, for example index 1 once
                // bob is online and 3 after he sends status 3.
                Object[] icons = (Object[]) field(registry().getCanvas("RosterCanvas2"), "statusImages");
                return e != null && e.name.indexOf(text) >= 0 && e.graphic == icons[status];
            }
        });
    }

    @Test
    public void contactListShowsPresenceLive() throws Exception {
        ready();
        String bobId = BOB + "@server.example";
        waitForRow(bobId, "bob", 0);
        // Cleared first so that the ticker found below comes from bob's log-in and not from an
        // earlier event.
        registry().messages.removeAllElements();
        Peer bob = new Peer(BOB, PASSWORD);
        waitFor("the online ticker", new Check() {
            public boolean ok() {
                for (int i = 0; i < registry().messages.size(); i++) {
                    String[] m = (String[]) registry().messages.elementAt(i);
                    if (m[0].equals("bob") && m[1].equals("statusTicker")) {
                        return true;
                    }
                }
                return false;
            }
        });
        waitForRow(bobId, "bob", 1);
        // The presence line carries a status code and a message, and the row text switches from
        // the nick to that message.
        bob.send("PRESENCE|3|at lunch|");
        waitForRow(bobId, "at lunch", 3);
        bob.close();
        // Closing bob's connection brings the row back to index 0 and to his nick.
        waitForRow(bobId, "bob", 0);
    }

    /** Moves the roster selection onto the contact's row. */
    static void selectRow(String id) throws Exception {
        int index = ((RosterCanvas) registry().getCanvas("RosterCanvas2")).entries.indexOf(row(id));
        assertTrue(index >= 0);
        selectIndex(index);
    }

    /** Moves the roster selection onto the row at index. */
    static void selectIndex(int index) throws Exception {
        RosterCanvas roster = (RosterCanvas) registry().getCanvas("RosterCanvas2");
        // At most 30 presses toward the target. If the index cannot be reached, the assertion then
        // fails instead of the loop running on.
        for (int i = 0; i < 30 && roster.selectedIndex != index; i++) {
            key(roster.selectedIndex < index ? DOWN : UP);
        }
        assertEquals(index, roster.selectedIndex);
    }

    /** Waits for the contact's row, available and with the given text, and moves the selection onto it. */
    static void selectAvailableRow(String id, String text) throws Exception {
        waitForRow(id, text, 1);
        selectRow(id);
    }

    /** Selects the contact's row once it shows available with the given text, and opens the chat with the contact. */
    static void openChat(String id, String text) throws Exception {
        selectAvailableRow(id, text);
        key(FIRE);
        waitForScreen("ChatCanvas");
    }

    /** On the contact list, logged in: bob logs in on his own phone; selects his row once it shows him available. */
    static Peer selectBobOnline() throws Exception {
        ready();
        Peer bob = new Peer(BOB, PASSWORD);
        selectAvailableRow(BOB + "@server.example", "bob");
        return bob;
    }

    /** Add Contact: the number and nick in the form, then Add. */
    static void addContact(String number, String nick) throws Exception {
        menu("Add Contact");
        waitForScreen("AddContact");
        // FIRE edits the number field, DOWN moves to the nick field, and the last DOWN and FIRE
        // press the Add action.
        key(FIRE);
        type(number, "Ok");
        key(DOWN);
        key(FIRE);
        type(nick, "Ok");
        key(DOWN);
        key(FIRE);
    }

    @Test
    public void addEditInfoAndDeleteAContact() throws Exception {
        ready();
        String aliceId = ALICE + "@server.example";
        final String carolId = "63920000003@server.example";
        String daveId = "63920000004@server.example";
        Peer carol = Peer.enroll("63920000003", PASSWORD);

        addContact("63920000003", "carol");
        carol.waitFor("SUBREQ|" + aliceId + "|alice|");
        // Until carol answers, the new row shows status index 0.
        waitForRow(carolId, "carol", 0);
        carol.send("DENYFRIEND|" + aliceId + "|");
        // A denial raises a dialog and removes the pending row.
        waitForDialog("did not accept");
        key(FIRE);
        waitFor("the row to go", new Check() {
            public boolean ok() throws Exception {
                return row(carolId) == null;
            }
        });
        addContact("63920000003", "carol");
        carol.waitFor("SUBREQ|" + aliceId + "|alice|");
        // Accepting turns the row to index 1.
        carol.send("ALLOWFRIEND|" + aliceId + "||");
        waitForRow(carolId, "carol", 1);

        Peer dave = Peer.enroll("63920000004", PASSWORD);
        // Dave adds alice from his side, so alice gets an allow prompt that names him by a
        // placeholder, since she holds no nick for him.
        dave.send("ADDFRIEND|" + aliceId + "|ally|");
        waitForDialog("Allow user0004 to add you");
        key(FIRE);
        // Allowing sends dave alice's presence as available.
        dave.waitFor("ONLINEFRIENDS|" + daveId + "|" + aliceId + "|AVAILABLE");
        waitForRow(daveId, "user0004", 1);

        selectRow(carolId);
        menu("Manage Contact/Edit Contact");
        waitForScreen("EditContact");
        // DOWN passes the first field so that the nick field is the one edited.
        key(DOWN);
        key(FIRE);
        type("caroline", "Ok");
        key(DOWN);
        key(FIRE);
        waitForRow(carolId, "caroline", 1);

        selectRow(carolId);
        menu("Manage Contact/Contact Info");
        waitForScreen("ContactInfo");
        FormCanvas info = (FormCanvas) registry().getCurrentScreen();
        // Item 2 of the info form holds the edited nick.
        assertEquals("caroline", info.getItemText(2));
        key(RIGHT_SOFT);
        waitForScreen("RosterCanvas2");

        selectRow(carolId);
        menu("Manage Contact/Delete Contact");
        waitForDialog("Delete caroline?");
        key(FIRE);
        // After the delete, carol is told that alice is offline.
        carol.waitFor("ONLINEFRIENDS|" + carolId + "|" + aliceId + "|OFFLINE");
        waitFor("the row to go", new Check() {
            public boolean ok() throws Exception {
                return row(carolId) == null;
            }
        });
        carol.close();
        dave.close();
    }

    @Test
    public void ignoreDropsMessagesUntilUnignored() throws Exception {
        String aliceId = ALICE + "@server.example";
        final String bobId = BOB + "@server.example";
        Peer bob = selectBobOnline();
        menu("Manage Contact/Ignore Contact");
        waitFor("bob to leave the list", new Check() {
            public boolean ok() throws Exception {
                return row(bobId) == null;
            }
        });
        bob.send("SENDMSG|CHAT|" + aliceId + "|dropped|");
        // The presence line follows the message on the same connection, so once status 3 shows,
        // the message has already been handled and dropped. Presence is still tracked for the
        // ignored contact.
        bob.send("PRESENCE|3||");
        waitFor("the away status after the message", new Check() {
            public boolean ok() {
                return BuddyRegistry.getInstance().findBuddy(bobId).status == 3;
            }
        });
        assertEquals(null, MessageStore.getInstance().findConversation(bobId));

        // After the restart, the ignore entry still holds: messages are dropped and the row stays
        // hidden while presence updates.
        restart();
        waitForDialog("Log in now");
        key(FIRE);
        logInForm();
        bob.send("SENDMSG|CHAT|" + aliceId + "|dropped again|");
        bob.send("PRESENCE|1||");
        waitFor("the available status after the message", new Check() {
            public boolean ok() {
                BuddyEntry b = BuddyRegistry.getInstance().findBuddy(bobId);
                return b != null && b.status == 1;
            }
        });
        assertEquals(null, row(bobId));
        assertEquals(null, MessageStore.getInstance().findConversation(bobId));

        menu("Ignore list");
        waitForScreen("IgnoreList");
        key(FIRE);
        // Removing the first ignore-list entry returns to the roster, where bob shows again as
        // available.
        menu("Remove to Ignore");
        waitForScreen("RosterCanvas2");
        waitForRow(bobId, "bob", 1);
        bob.send("SENDMSG|CHAT|" + aliceId + "|welcome back|");
        waitFor("the message", new Check() {
            public boolean ok() {
                return MessageStore.getInstance().findConversation(bobId) != null;
            }
        });
        ChatSession chat = MessageStore.getInstance().findConversation(bobId);
        // Exactly one message shows that neither of the dropped messages was kept.
        assertEquals(1, chat.messages.size());
        assertTrue(((ChatMessage) chat.messages.elementAt(0)).parts[0].endsWith("welcome back"));
        bob.close();
    }

    /** The index of the group's header row, or -1. */
    static int header(String group) throws Exception {
        RosterCanvas roster = (RosterCanvas) registry().getCanvas("RosterCanvas2");
        for (int i = 0; i < roster.entries.size(); i++) {
            ObjectEntry e = (ObjectEntry) roster.entries.elementAt(i);
            // A header is the row whose label is null and whose name is the group.
            if (e.label == null && e.name.equals(group)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void groupsAndBroadcast() throws Exception {
        String aliceId = ALICE + "@server.example";
        final String bobId = BOB + "@server.example";
        Peer bob = selectBobOnline();
        menu("Manage Contact/Manage Group");
        waitForScreen("CheckList");
        menu("Add Group");
        type("Work", "Ok");
        menu("Set");
        waitForScreen("RosterCanvas2");
        waitFor("the Work header", new Check() {
            public boolean ok() throws Exception {
                return header("Work") >= 0;
            }
        });
        selectIndex(header("Work"));
        menu("Manage Contact/Manage Group");
        waitForScreen("CheckList");
        // With the Work header selected, FIRE checks the first entry of the list before Set.
        key(FIRE);
        menu("Set");
        waitFor("bob in Work", new Check() {
            public boolean ok() throws Exception {
                int i = header("Work") + 1;
                RosterCanvas roster = (RosterCanvas) registry().getCanvas("RosterCanvas2");
                // i > 0 rules out a missing header, since -1 + 1 gives 0. Bob's row must directly
                // follow the header.
                return i > 0 && i < roster.entries.size() && bobId.equals(((ObjectEntry) roster.entries.elementAt(i)).label);
            }
        });

        menu("Communicate/BroadCast/Contacts");
        waitForScreen("CheckList");
        // FIRE checks the first entry, Create Message opens the form, and DOWN then moves to its
        // text field.
        key(FIRE);
        menu("Create Message");
        waitForScreen("broadCastMsg");
        key(DOWN);
        key(FIRE);
        type("hello all", "Ok");
        key(DOWN);
        key(FIRE);
        bob.waitFor("RETMSG|CHAT|" + bobId + "|" + aliceId + "|");

        menu("Communicate/BroadCast/Groups");
        waitForScreen("CheckList");
        ListScreen groups = (ListScreen) registry().getCurrentScreen();
        // Moves down at most 10 times, until the selected entry is the Work group.
        for (int i = 0; i < 10 && !((ObjectEntry) groups.entries.elementAt(groups.selectedIndex)).name.equals("Work"); i++) {
            key(DOWN);
        }
        key(FIRE);
        menu("Create Message");
        waitForScreen("broadCastMsg");
        key(DOWN);
        key(FIRE);
        type("hello work", "Ok");
        key(DOWN);
        key(FIRE);
        // Bob receiving this text through the Work group proves the membership that was set above.
        assertTrue(bob.waitFor("RETMSG|CHAT|" + bobId + "|" + aliceId + "|").endsWith("|hello work|"));
        bob.close();
    }

    @Test
    public void inviteAFriendBySms() throws Exception {
        ready();
        menu("Invite a friend");
        waitForScreen("InvAFriend");
        key(FIRE);
        type("639175550123", "Ok");
        key(DOWN);
        key(FIRE);
        waitForScreen("RosterCanvas2");
        // The invitation is expected in sms-outbox.txt in the working directory, which is read as
        // UTF-8 and searched for the message to the entered number.
        String outbox = new String(java.nio.file.Files.readAllBytes(new java.io.File("sms-outbox.txt").toPath()), "UTF-8");
        assertTrue(outbox, outbox.indexOf("sms://639175550123: Please download") >= 0);
    }
}
