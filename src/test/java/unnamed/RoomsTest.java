/*
 * Drives the chat-room screens against the server, with alice logged in on the phone and bob, and
 * at times a freshly enrolled user, as peers who join rooms and check the lines she sends. The
 * seven tests run in name order on one log-in, each starting from the launcher through
 * openRoomList(). The helpers read the app's state, partly by reflection with field(): row() and
 * selectRoom() find and select a room's row, option() picks an Options item by its text, and the
 * wait helpers poll a room's messages or the alias until they match. Booth and Hideout are found
 * in the server's list without being made here.
 */
package unnamed;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

/** Chat rooms: the room list, search/create/join/leave, the conversation, members, invites, bookmarks, entrance message. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one log-in for all; job 3 changes the alias while alice is in no room
public class RoomsTest {

    /** The row of the named room in the room list (bookmark rows first, then the general rooms), or -1. */
    static int row(String name, boolean bookmark) throws Exception {
        // The rows are rebuilt as the screen shows them: bookmark entries first, then rootRooms. A
        // general-room search starts past the bookmarks, so a bookmarked room is found at its
        // general row; entries that are not ChatRooms, such as the header at index 0 of
        // bookmarkRooms, never match.
        Vector bookmarks = MainController.getInstance().bookmarkRooms;
        Vector rows = new Vector(bookmarks);
        rows.addAll((Vector) field(registry().getCanvas("RoomListCanvas"), "rootRooms"));
        for (int i = bookmark ? 0 : bookmarks.size(); i < rows.size(); i++) {
            if (rows.elementAt(i) instanceof ChatRoom && ((ChatRoom) rows.elementAt(i)).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Waits for the room's row and moves the selection onto it, until it stays there past the one-second
     * send batch (a list request still on its way rebuilds the rows).
     */
    static void selectRoom(final String name, final boolean bookmark) throws Exception {
        // Each call of ok() moves the selection one step toward the row and is true once it is on
        // it.
        final RoomListForm list = (RoomListForm) registry().getCanvas("RoomListCanvas");
        Check selected = new Check() {
            public boolean ok() throws Exception {
                int index = row(name, bookmark), at = ((Integer) field(list, "selectedIndex")).intValue();
                if (index >= 0 && index != at) {
                    key(index > at ? DOWN : UP);
                }
                return index >= 0 && index == at;
            }
        };
        // After reaching the row the wait goes on 1.5 seconds, past the one-second batch; if a
        // late list reply moved the row, the selection is walked again.
        do {
            waitFor("the row of " + name + " selected", selected);
            Thread.sleep(1500);
        } while (!selected.ok());
    }

    /** Opens the Options menu of the current window and picks the item with the given text (above or below the last pick). */
    static void option(String text) throws Exception {
        key(LEFT_SOFT);
        // The menu keeps the item picked last as its selection, so the number of key presses is
        // counted from there.
        MenuModel m = (MenuModel) field(registry().getCurrentScreen(), "currentMenu");
        int index = -1;
        // The loop does not stop at a match, so if two items had the same text the last one would
        // be taken.
        for (int i = 0; i < m.size(); i++) {
            if (m.getItem(i).text.equals(text)) {
                index = i;
            }
        }
        assertTrue("no menu item " + text, index >= 0);
        // For example, item 4 with item 1 selected gives three DOWN presses; item 0 with item 2
        // selected gives two UP.
        int moves = index - m.getSelectedIndex();
        keys(moves < 0 ? UP : DOWN, Math.abs(moves));
        key(FIRE);
    }

    static ChatRoom room(String name) {
        return MessageStore.getInstance().getGroup(name);
    }

    /** Logs alice in on a fresh phone (once per class), closes the windows back to the launcher and opens Chat Rooms. */
    static void openRoomList() throws Exception {
        logInOnce();
        backToLauncher();
        launch("Chat Rooms");
        waitForScreen("RoomListCanvas");
    }

    @Test
    public void job1RoomListListsRefreshesAndTogglesFastChat() throws Exception {
        openRoomList();
        option("List Rooms");
        selectRoom("Booth", false);
        // Booth takes one user at most, which test job2 uses to find it full.
        assertEquals(1, room("Booth").maxUsers);
        Peer bob = new Peer(BOB, PASSWORD);
        // Bob joins three rooms so that the list shows the seven rows the scroll check below
        // counts on.
        bob.send("CHAT|JOIN|Lobby||");
        bob.waitFor("CHAT|JOIN|Lobby|bob|");
        bob.send("CHAT|JOIN|Nook||");
        bob.waitFor("CHAT|JOIN|Nook|bob|");
        bob.send("CHAT|JOIN|Loft||");
        bob.waitFor("CHAT|JOIN|Loft|bob|");
        option("List Rooms");
        selectRoom("Nook", false);
        keys(DOWN, 7); // on the 176x220 screen the seven rows just fill the list: it need not scroll
        // The scroll offset is read by reflection; 0 means the list never scrolled.
        assertEquals(0, ((Integer) field(registry().getCanvas("RoomListCanvas"), "scrollOffset")).intValue());
        option("Refresh List");
        // Counts are only updated by a refresh, so the wait shows Lobby now counts bob.
        waitFor("Lobby to count bob", new Check() {
            public boolean ok() {
                return room("Lobby").getCount() == 1;
            }
        });
        option("Toggle Fast Chat");
        waitForDialog("Toggle fast chat disable");
        key(FIRE);
        selectRoom("Lobby", false);
        key(FIRE);
        waitForScreen("ChatRoomCanvas");
        key(FIRE);
        type("slow", "Send");
        // With fast chat off the app shows no line of its own: it shows the server's echo, in the
        // <alice> form rather than the alice: form seen in test job3.
        waitForLine("Lobby", "<alice> slow", 0); // no copy of its own: the line comes back from the server
        // Two messages, the room subject and this line, so no second copy was added locally.
        assertEquals(2, room("Lobby").messages.size()); // with the subject
        option("Leave Room");
        waitForScreen("RoomListCanvas");
        // Fast chat is turned back on, since test job3 expects the local alice: form of a sent
        // line.
        option("Toggle Fast Chat");
        waitForDialog("Toggle fast chat enable");
        key(FIRE);
    }

    /** In a one-field form: types the text into the field and presses the button below it. */
    static void fill(String form, String text) throws Exception {
        waitForScreen(form);
        key(FIRE);
        type(text, "Ok");
        key(DOWN);
        key(FIRE);
    }

    @Test
    public void job2SearchCreateJoinAndLeave() throws Exception {
        openRoomList();
        option("Search");
        fill("SearchChatRoom", "hide");
        selectRoom("Hideout", false);
        option("Search");
        fill("SearchChatRoom", "nowhere");
        // Nothing matches the search, so the dialog appears and Hideout stays selected for the
        // next FIRE.
        waitForDialog("No Room Found");
        key(FIRE);

        key(FIRE); // Hideout has a password
        fill("chgRoomPass", "letmein");
        waitForScreen("ChatRoomCanvas");
        // Alice is the only member, at index 0, once the password is accepted.
        assertEquals("alice", room("Hideout").getMember(0).name);
        key(RIGHT_SOFT);
        waitForScreen("RoomListCanvas");
        selectRoom("Hideout", false);
        key(FIRE); // a joined room opens again
        waitForScreen("ChatRoomCanvas");
        option("Leave Room");
        waitForScreen("RoomListCanvas");
        assertTrue(!room("Hideout").joined);

        option("Create Room");
        waitForScreen("CreateRoom");
        key(FIRE);
        type("Den", "Ok");
        // Three rows below the name field is the Create button.
        keys(DOWN, 3);
        key(FIRE); // Create
        waitForScreen("ChatRoomCanvas");
        // The maker of a new room is listed as its OWNER.
        assertEquals("OWNER", room("Den").getMember(0).role);
        option("Leave Room");
        waitForScreen("RoomListCanvas");

        Peer bob = new Peer(BOB, PASSWORD);
        bob.send("CHAT|JOIN|Booth||");
        bob.waitFor("CHAT|JOIN|Booth|bob|");
        option("List Rooms");
        selectRoom("Booth", false);
        key(FIRE);
        // Booth takes one user and bob is in it, so alice's join is refused and the room list
        // stays on screen.
        waitForDialog("The room Booth is full");
        key(FIRE);
        assertEquals("RoomListCanvas", registry().currentName);
    }

    /** The last message shown in the room. */
    static ChatMessage last(String name) {
        Vector messages = room(name).messages;
        // lastElement throws on an empty vector; waitForLine checks the size before calling this.
        return (ChatMessage) messages.lastElement();
    }

    static void waitForLine(final String name, final String line, final int colour) throws Exception {
        waitFor("\"" + line + "\" in " + name, new Check() {
            public boolean ok() {
                // parts[0] holds the shown line and getColor its colour; ordinary lines in these
                // tests have colour 0.
                return room(name).messages.size() > 0 && last(name).parts[0].equals(line) && last(name).getColor() == colour;
            }
        });
    }

    /** Bob in the room, alice joins it from the room list. */
    static Peer joinWithBob(String name) throws Exception {
        Peer bob = new Peer(BOB, PASSWORD);
        bob.send("CHAT|JOIN|" + name + "||");
        bob.waitFor("CHAT|JOIN|" + name + "|bob|");
        option("List Rooms");
        selectRoom(name, false);
        key(FIRE);
        waitForScreen("ChatRoomCanvas");
        // Bob sees alice under her current alias, which test job3 changes for a while.
        bob.waitFor("CHAT|JOIN|" + name + "|" + MessageSender.getInstance().alias + "|");
        return bob;
    }

    static void waitForAlias(final String alias) throws Exception {
        waitFor("the alias " + alias, new Check() {
            public boolean ok() {
                return MessageSender.getInstance().alias.equals(alias);
            }
        });
    }

    @Test
    public void job3TalkSetTheSubjectAndChangeTheAlias() throws Exception {
        openRoomList();
        Peer bob = joinWithBob("Lobby");
        key(FIRE);
        type("hello all", "Send");
        // A plain line reaches bob with colour 0x000000, and the app also shows its own copy in
        // the alice: form.
        bob.waitFor("CHAT|RETMSG|Lobby|alice|hello all|0x000000|");
        waitForLine("Lobby", "alice: hello all", 0);
        key(FIRE);
        type("!look", "Send");
        // A line starting with "!" reaches bob without the "!" and with colour 0xA52A2A.
        bob.waitFor("CHAT|RETMSG|Lobby|alice|look|0xA52A2A|");
        key(FIRE);
        command("Change");
        // Row 1 of the colour choice is the one bob receives as 0x0000FF.
        choose(1); // blue
        type("in blue", "Send");
        bob.waitFor("CHAT|RETMSG|Lobby|alice|in blue|0x0000FF|");
        bob.send("CHAT|SENDMSG|Lobby|?green hi alice|");
        // Bob's "?green" prefix is taken off the text and shown as colour 0x008000.
        waitForLine("Lobby", "<bob> hi alice", 0x008000);

        option("Change Subject");
        fill("ChangeSubRoom", "Tea time");
        bob.waitFor("CHAT|SUBJ|Lobby|Tea time|");
        // A new subject is shown in the room as a <MOTD> line and stored as the room's topic.
        waitForLine("Lobby", "<MOTD> Tea time", 0);
        assertEquals("Tea time", room("Lobby").topic);
        option("Leave Room");
        waitForScreen("RoomListCanvas");

        // Once enrolled, this user joins under the alias user0003, which alice then takes for
        // herself.
        Peer carol = Peer.enroll("63920000003", PASSWORD);
        option("Change alias");
        fill("ChgAliasCanvas", "user0003");
        waitForAlias("user0003");
        carol.send("CHAT|JOIN|Lobby||");
        carol.waitFor("CHAT|JOIN|Lobby|user0003|");
        selectRoom("Lobby", false);
        // The server's question comes as a QueryForm whose answer is the new alias.
        key(FIRE); // the alias is in use there: the server asks for another one
        fill("QueryForm", "ally");
        waitForScreen("ChatRoomCanvas");
        carol.waitFor("CHAT|JOIN|Lobby|ally|");
        assertEquals("ally", MessageSender.getInstance().alias);
        // The alias the server accepted is also saved under mainSettings.
        assertEquals("ally", FileStore.getInstance().getString("mainSettings", "alias", "", null));
        option("Leave Room");
        waitForScreen("RoomListCanvas");
        option("Change alias");
        // Restores alice, which the following tests expect in the lines bob sees.
        fill("ChgAliasCanvas", "alice");
        waitForAlias("alice");
    }

    /** Creates the room from the room list (alice owns it); bob joins it. */
    static Peer createWithBob(final String name) throws Exception {
        option("Create Room");
        waitForScreen("CreateRoom");
        key(FIRE);
        type(name, "Ok");
        keys(DOWN, 3);
        key(FIRE);
        waitForScreen("ChatRoomCanvas");
        Peer bob = new Peer(BOB, PASSWORD);
        bob.send("CHAT|JOIN|" + name + "||");
        // Bob's join line reports his role in the room, PARTICIPANT here.
        bob.waitFor("CHAT|JOIN|" + name + "|bob|PARTICIPANT|");
        // Alice's member list gets bob a moment after the server reports his join.
        waitFor("bob in the room", new Check() {
            public boolean ok() {
                return room(name).findMember("bob") != null;
            }
        });
        return bob;
    }

    /** Opens the member list of the room on show and moves onto bob (members are listed owner first). */
    static MemberList members() throws Exception {
        option("View Chat Members");
        waitForScreen("MemberList");
        // The owner, alice, is row 0, so one step down selects bob.
        key(DOWN);
        return (MemberList) registry().getCurrentScreen();
    }

    static void waitForWhisper(final String end) throws Exception {
        waitFor("\"" + end + "\" from user0005", new Check() {
            public boolean ok() {
                ChatSession chat = MessageStore.getInstance().findConversation("user0005.den@chat.server.example");
                String[] parts = ((ChatMessage) chat.messages.lastElement()).parts;
                String text = "";
                // The message parts are joined with single spaces so a text split over parts can
                // be matched by its end.
                for (int i = 0; i < parts.length; i++) {
                    text += parts[i].trim() + " ";
                }
                return text.trim().endsWith(end);
            }
        });
    }

    @Test
    public void job4MembersWithRolesWhisperAddMuteKickBanAndModerators() throws Exception {
        openRoomList();
        final Peer bob = createWithBob("Den");
        MemberList list = members();
        // For each member, getItemText gives the role.
        assertEquals("OWNER", list.getItemText(0));
        assertEquals("PARTICIPANT", list.getItemText(1));
        option("Grant Moderator");
        waitForDialog("Grant Moderatorship to  bob");
        key(FIRE);
        bob.waitFor("CHAT|JOIN|Den|bob|MODERATOR|");
        waitForScreen("ChatRoomCanvas"); // each command closes the list
        assertEquals("MODERATOR", members().getItemText(1));
        option("Ungrant Moderator");
        waitForDialog("Remove Moderatorship of  bob");
        key(FIRE);
        bob.waitFor("CHAT|JOIN|Den|bob|PARTICIPANT|");

        members();
        option("Toggle Mute");
        bob.waitFor("CHAT|MUTE|Den|bob|");
        waitForScreen("ChatRoomCanvas");
        waitFor("bob muted", new Check() {
            public boolean ok() {
                return room("Den").findMember("bob").muted;
            }
        });
        list = members();
        // A muted member's row shows the name followed by *MUTED*.
        assertEquals("bob *MUTED*", ((ObjectEntry) list.entries.elementAt(1)).name);
        option("Toggle Mute");
        bob.waitFor("CHAT|UNMUTE|Den|bob|");

        members();
        option("Add Contact");
        // Add Contact sends bob a subscription request from alice through the room.
        bob.waitFor("CHAT|SUBREQ|Den|alice|");

        members();
        option("Kick");
        waitForDialog("Kick bob from the room?");
        key(FIRE);
        bob.waitFor("CHAT|LEAVE|Den|bob|");
        // Alice's member list drops bob only after the server reports his leaving.
        waitFor("bob to leave", new Check() {
            public boolean ok() {
                return room("Den").findMember("bob") == null;
            }
        });
        // A kicked user can join again; after the ban below the same join is refused with an INFO
        // message.
        bob.send("CHAT|JOIN|Den||");
        bob.waitFor("CHAT|JOIN|Den|bob|");
        members();
        option("Ban");
        waitForDialog("Ban bob from the room?");
        key(FIRE);
        bob.waitFor("CHAT|LEAVE|Den|bob|");
        bob.send("CHAT|JOIN|Den||");
        bob.waitFor("SENDMSG|INFO|You are banned from Den.|");
        waitForScreen("ChatRoomCanvas");

        Peer carol = Peer.enroll("63920000005", PASSWORD);
        carol.send("CHAT|JOIN|Den||");
        carol.waitFor("CHAT|JOIN|Den|user0005|");
        members();
        option("Whisper");
        waitForScreen("ChatCanvas");
        key(FIRE);
        type("psst", "Send");
        // Carol receives the whisper from alice's room id; the line ends with the text.
        assertTrue(carol.waitFor("RETMSG|CHAT|user0005.den@chat.server.example|alice.den@chat.server.example|").endsWith("|psst|"));
        carol.send("SENDMSG|CHAT|alice.den@chat.server.example|hush|");
        waitForWhisper("hush");
        carol.send("CHAT|LEAVE|Den|");
        // When the other side leaves the room the app adds a closing notice to the whisper
        // conversation.
        waitForWhisper("leaves the room. You can no longer whisper with him/her");
    }

    @Test
    public void job5InvitesAndSubscriptionRequestsSentAndAnswered() throws Exception {
        openRoomList();
        Peer bob = joinWithBob("Lobby");
        option("Invite");
        waitForScreen("CheckList");
        // In the check list, FIRE ticks the selected contact; picking Invite again sends the
        // invites.
        key(FIRE); // tick bob, the one contact online
        option("Invite");
        bob.waitFor("CHAT|INVITE|Lobby|alice|");

        bob.send("CHAT|JOIN|Attic||");
        // Bob is reported as OWNER of Attic, which lets him kick alice below.
        bob.waitFor("CHAT|JOIN|Attic|bob|OWNER|");
        bob.send("CHAT|INVITE|Attic|" + ALICE + "|");
        waitForDialog("bob is inviting you to join the Attic room");
        key(FIRE);
        bob.waitFor("CHAT|JOIN|Attic|alice|");
        waitForScreen("ChatRoomCanvas");

        // Taken here so that the wait after the dialog is accepted matches a new ROSTER line.
        bob.waitFor("ROSTER|" + ALICE + "@server.example|"); // the one of bob's log-in
        bob.send("CHAT|ADDCON|Attic|alice|");
        waitForDialog("Allow bob to add you");
        key(FIRE);
        bob.waitFor("ROSTER|" + ALICE + "@server.example|");
        bob.send("CHAT|ADDCON|Attic|alice|");
        waitForDialog("Allow bob to add you");
        // Declining the request sends bob an INFO line saying so.
        key(RIGHT_SOFT);
        bob.waitFor("SENDMSG|INFO|alice did not accept");

        Peer carol = Peer.enroll("63920000004", PASSWORD);
        carol.send("CHAT|JOIN|Attic||");
        carol.waitFor("CHAT|JOIN|Attic|user0004|");
        members();
        keys(DOWN, 2); // owner bob, then alice and user0004
        option("Add Contact");
        carol.waitFor("CHAT|SUBREQ|Attic|alice|");
        // Carol's YES adds her full id to alice's contacts.
        carol.send("CHAT|SUBREQ|YES|Attic|alice|");
        waitFor("user0004 in the contacts", new Check() {
            public boolean ok() {
                return BuddyRegistry.getInstance().findBuddy("63920000004@server.example") != null;
            }
        });
        bob.send("CHAT|KICK|Attic|alice|"); // the owner kicks alice
        waitForDialog("You were kicked from Attic by bob");
        key(FIRE);
        waitForScreen("ChatRoomCanvas"); // on a room alice is still in
        // After the kick Attic is no longer one of the selected rooms, and the app shows Lobby,
        // which alice is still in.
        assertTrue(!MessageStore.getInstance().getSelectedGroups().contains(room("Attic")));
        assertTrue(room("Lobby").joined && !room("Attic").joined);
    }

    @Test
    public void job6BookmarksStayAfterARestartAndAreRefreshedAfterLogIn() throws Exception {
        openRoomList();
        option("List Rooms");
        selectRoom("Lobby", false);
        // Lobby and then Hideout are bookmarked; Hideout's bookmark row is then removed, leaving
        // Lobby right after the header.
        option("Bookmark Room");
        selectRoom("Hideout", false);
        option("Bookmark Room");
        selectRoom("Hideout", true);
        option("Remove Bookmark");
        assertTrue(!MainController.getInstance().bookmarkRooms.contains(room("Hideout")));
        assertEquals(1, row("Lobby", true));

        // Output is watched from before the restart so the refresh sent after log-in is caught.
        watchOutput();
        restart();
        // Bookmarks are read from storage at start-up, before any log-in: index 0 is the header
        // and index 1 Lobby.
        assertEquals("Lobby", ((ChatRoom) MainController.getInstance().bookmarkRooms.elementAt(1)).name);
        assertEquals(2, MainController.getInstance().bookmarkRooms.size());
        waitForDialog("Log in now as " + ALICE);
        key(FIRE);
        logInForm();
        // After log-in the app asks the server to refresh each bookmarked room, here Lobby.
        waitForOutput("<< #\\d+ CHAT\\|REFRESH\\|Lobby\\|");
        openRoomList();
        selectRoom("Lobby", true);
        option("Join Room");
        waitForScreen("ChatRoomCanvas");
        option("Leave Room");

        waitForScreen("RoomListCanvas");
        RoomListForm list = (RoomListForm) registry().getCanvas("RoomListCanvas");
        selectRoom("Lobby", true);
        key(UP); // the "Bookmark Rooms" header: joining it joins nothing
        option("Join Room");
        key(FIRE); // folds the bookmarks away, so row 1 is "General Rooms"
        key(DOWN);
        key(LEFT_SOFT); // no "Remove Bookmark" for the hidden Lobby
        // Item 5 of the root menu must be disabled while the selected bookmark is hidden.
        assertTrue(!((MenuModel) field(list, "rootMenu")).getItem(5).enabled);
        key(RIGHT_SOFT);
        // With the bookmarks folded, the shown rows are the bookmarks header plus the rootRooms
        // entries.
        int rows = 1 + ((Vector) field(list, "rootRooms")).size();
        // The selection stops on the last row rather than wrapping to the top.
        keys(DOWN, rows); // stops on the last row shown
        assertEquals(rows - 1, ((Integer) field(list, "selectedIndex")).intValue());
        // Going back up reaches the header at row 0, and FIRE there unfolds the bookmarks again.
        keys(UP, rows);
        key(FIRE); // unfolds the bookmarks
    }

    @Test
    public void job7TheEntranceMessageIsSaidOnJoining() throws Exception {
        openRoomList();
        option("Entrance Msg");
        // The entrance message is stored for every later room join.
        fill("GenericForm", "hello, I am here");
        waitForDialog("Entrance message saved");
        key(FIRE);
        Peer bob = new Peer(BOB, PASSWORD);
        bob.send("CHAT|JOIN|Lobby||");
        bob.waitFor("CHAT|JOIN|Lobby|bob|");
        option("List Rooms");
        selectRoom("Lobby", false);
        key(FIRE);
        // On joining, the app sends the entrance message as an ordinary room line under alice's
        // current alias.
        bob.waitFor("CHAT|RETMSG|Lobby|" + MessageSender.getInstance().alias + "|hello, I am here|");
        waitForScreen("ChatRoomCanvas");
        option("Leave Room");
    }
}
