/*
 * Server stand-in (stubs/, not part of the MIDlet): chat rooms, the CHAT|... requests. Rooms are
 * listed, searched, joined (password, full room, bans), left; members have roles (OWNER,
 * MODERATOR, PARTICIPANT), messages go to all members; subject, alias, mute, kick, ban, moderator
 * changes, invites, whispers and "add member as contact" are applied. Seed rooms: rooms.txt.
 */
package chatserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Rooms {
    private final ChatServer server;
    private final Map<String, Room> rooms = new TreeMap<String, Room>(String.CASE_INSENSITIVE_ORDER);
    /** "targetId/room/requesterAlias" -> requester id, for CHAT|ADDCON waiting for CHAT|SUBREQ. */
    private final Map<String, String> contactRequests = new HashMap<String, String>();
    /** A join held by an alias clash (CHAT|QUERY|ALIAS): session -> {room, password}, made once the alias is changed. */
    private final Map<Session, String[]> heldJoins = new HashMap<Session, String[]>();
    private static final Map<String, String> COLOURS = new HashMap<String, String>();

    static {
        String[] c = {"blue", "0x0000FF", "green", "0x008000", "pink", "0xFF69B4", "gold", "0xD4A017",
            "gray", "0x808080", "maroon", "0x800000", "brown", "0xA52A2A"};
        for (int i = 0; i < c.length; i += 2) {
            COLOURS.put(c[i], c[i + 1]);
        }
    }

    static final class Room {
        final String name;
        final int max;
        final String password;
        final boolean seeded;
        String subject = "";
        String owner = "";
        final Map<String, Member> members = new LinkedHashMap<String, Member>();
        final Set<String> moderators = new HashSet<String>();
        final Set<String> banned = new HashSet<String>();

        Room(String name, int max, String password, boolean seeded) {
            this.name = name;
            this.max = max;
            this.password = password;
            this.seeded = seeded;
        }
    }

    static final class Member {
        final Session session;
        final String alias;
        String role;
        boolean muted;

        Member(Session session, String alias, String role) {
            this.session = session;
            this.alias = alias;
            this.role = role;
        }
    }

    Rooms(ChatServer server) {
        this.server = server;
    }

    /** Seed rooms: "name|maxUsers|password|subject|" lines in rooms.txt; '#' starts a comment. */
    void load(File dataDir) throws IOException {
        File file = new File(dataDir, "rooms.txt");
        if (!file.exists()) {
            return;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                Packet p = new Packet(line.trim().getBytes(StandardCharsets.UTF_8), 0);
                Room r = new Room(p.next(), p.nextInt(20), p.next(), true);
                r.subject = p.next();
                rooms.put(r.name, r);
            }
        }
        ChatServer.log("seed rooms: " + rooms.keySet());
    }

    void handle(Session s, Packet p) {
        String sub = p.next();
        Account me = s.account;
        if (sub.equals("LIST")) {
            for (Room r : rooms.values()) {
                s.send(line(r));
            }
            return;
        } else if (sub.equals("REFRESH")) {
            Room r = rooms.get(p.next());
            if (r != null) {
                s.send(line(r));
            }
            return;
        } else if (sub.equals("SEARCH")) {
            String key = p.next().trim().toLowerCase();
            int found = 0;
            for (Room r : rooms.values()) {
                if (r.name.toLowerCase().contains(key) || r.subject.toLowerCase().contains(key)) {
                    s.send(line(r));
                    found++;
                }
            }
            s.send("CHAT", "SEARCH", found == 0 ? -1 : found);
            return;
        } else if (sub.equals("JOIN")) {
            join(s, p.next().trim(), p.next());
            return;
        } else if (sub.equals("ALIAS")) {
            alias(s, p.next().trim());
            return;
        } else if (sub.equals("SUBREQ")) {
            String answer = p.next();
            String room = p.next();
            String requesterAlias = p.next();
            String requesterId = contactRequests.remove(me.id + "/" + room.toLowerCase() + "/" + requesterAlias);
            Account requester = server.byId(requesterId);
            if (requester == null) {
                return;
            }
            if (answer.equals("YES")) {
                Account.Contact c = requester.contacts.get(me.id);
                if (c == null) {
                    c = new Account.Contact(me.id, me.alias, "Friends");
                    requester.contacts.put(me.id, c);
                }
                requester.allowed.add(me.id);
                me.allowed.add(requester.id);
                Session rs = server.online.get(requester.number);
                if (rs != null) {
                    server.sendRoster(rs, c);
                    rs.send(server.presenceOf(me, requester, "update"));
                }
            } else {
                server.deliver(requester, "SENDMSG", "INFO", me.alias + " did not accept your contact request.");
            }
            return;
        }
        String action = sub.equals("MOD") ? p.next() : sub;
        String name = p.next();
        Room r = rooms.get(name);
        Member self = r == null ? null : r.members.get(me.alias);
        if (self == null || self.session != s) {
            if (sub.equals("LEAVE")) {
                s.send("CHAT", "LEAVE", name, me.alias);
            } else if (sub.equals("INVITE") && r != null) {
                invite(s, r, p.next());
            } else {
                s.send("SENDMSG", "INFO", "You are not in the room " + name + ".");
            }
            return;
        }
        if (sub.equals("LEAVE")) {
            remove(r, self);
        } else if (sub.equals("SENDMSG")) {
            if (self.muted) {
                s.send("SENDMSG", "INFO", "You are muted in " + r.name + ".");
            } else {
                say(r, self.alias, p.next());
            }
        } else if (sub.equals("SUBJ")) {
            r.subject = p.next();
            for (Member m : r.members.values()) {
                m.session.send("CHAT", "SUBJ", r.name, r.subject);
            }
        } else if (sub.equals("INVITE")) {
            invite(s, r, p.next());
        } else {
            String nick = p.next();
            Member target = r.members.get(nick);
            if (target == null) {
                s.send("SENDMSG", "INFO", nick + " is not in " + r.name + ".");
            } else if (sub.equals("ADDCON")) {
                if (target == self) {
                    s.send("SENDMSG", "INFO", "You cannot add yourself.");
                } else {
                    contactRequests.put(target.session.id() + "/" + r.name.toLowerCase() + "/" + self.alias, me.id);
                    target.session.send("CHAT", "SUBREQ", r.name, self.alias);
                }
            } else {
                moderate(s, r, self, target, action);
            }
        }
    }

    private void moderate(Session s, Room r, Member self, Member target, String action) {
        boolean owner = self.role.equals("OWNER") || self.role.equals("ADMIN");
        boolean moderator = owner || self.role.equals("MODERATOR");
        boolean ownerOnly = action.equals("BAN") || action.equals("GRANTMOD") || action.equals("UNMOD");
        if (ownerOnly ? !owner : !moderator) {
            s.send("SENDMSG", "INFO", "Only the " + (ownerOnly ? "owner" : "moderators") + " of " + r.name + " may do that.");
            return;
        }
        if (target.role.equals("OWNER") || target == self) {
            s.send("SENDMSG", "INFO", "That cannot be done to " + target.alias + ".");
            return;
        }
        String targetId = target.session.id();
        if (action.equals("KICK") || action.equals("BAN")) {
            if (action.equals("BAN")) {
                r.banned.add(targetId);
            }
            target.session.send("SENDMSG", "INFO", "You were " + (action.equals("BAN") ? "banned" : "kicked") + " from " + r.name + " by " + self.alias + ".");
            remove(r, target);
        } else if (action.equals("MUTE") || action.equals("UNMUTE")) {
            target.muted = action.equals("MUTE");
            for (Member m : r.members.values()) {
                m.session.send("CHAT", action, r.name, target.alias);
            }
        } else if (action.equals("GRANTMOD") || action.equals("UNMOD")) {
            if (action.equals("GRANTMOD")) {
                r.moderators.add(targetId);
            } else {
                r.moderators.remove(targetId);
            }
            target.role = action.equals("GRANTMOD") ? "MODERATOR" : "PARTICIPANT";
            for (Member m : r.members.values()) {
                m.session.send("CHAT", "JOIN", r.name, target.alias, target.role, r.subject);
            }
        }
    }

    private void join(Session s, String name, String password) {
        Account me = s.account;
        if (name.isEmpty()) {
            s.send("SENDMSG", "INFO", "A room needs a name.");
            return;
        }
        Room r = rooms.get(name);
        if (r == null) {
            r = new Room(name, 20, password, false);
            r.owner = me.id;
            rooms.put(name, r);
            ChatServer.log("   room " + name + " created by " + me.id + (password.isEmpty() ? "" : " with a password"));
        }
        Member old = r.members.get(me.alias);
        if (old != null && old.session != s) {
            heldJoins.put(s, new String[] {r.name, password});
            s.send("CHAT", "QUERY", "ALIAS", "The alias " + me.alias + " is in use in " + r.name + ". Choose another alias:");
            return;
        }
        if (old == null) {
            if (r.banned.contains(me.id)) {
                s.send("SENDMSG", "INFO", "You are banned from " + r.name + ".");
                return;
            }
            if (!r.password.isEmpty() && !r.password.equals(password)) {
                s.send("CHAT", "PASS", r.name);
                return;
            }
            if (r.members.size() >= r.max) {
                s.send("CHAT", "FULL");
                s.send("SENDMSG", "INFO", "The room " + r.name + " is full.");
                return;
            }
        }
        String role = r.owner.equals(me.id) ? "OWNER" : r.moderators.contains(me.id) ? "MODERATOR" : "PARTICIPANT";
        Member self = old != null ? old : new Member(s, me.alias, role);
        r.members.put(me.alias, self);
        s.rooms.add(r.name);
        s.send(line(r));
        s.send("CHAT", "JOIN", r.name, self.alias, self.role, r.subject);
        for (Member m : r.members.values()) {
            if (m != self) {
                s.send("CHAT", "JOIN", r.name, m.alias, m.role, r.subject);
                if (m.muted) {
                    s.send("CHAT", "MUTE", r.name, m.alias);
                }
                if (old == null) {
                    m.session.send("CHAT", "JOIN", r.name, self.alias, self.role, r.subject);
                }
            }
        }
        if (!r.subject.isEmpty()) {
            s.send("CHAT", "SUBJ", r.name, r.subject);
        }
        if (old == null && !me.entranceMessage.isEmpty()) {
            say(r, self.alias, me.entranceMessage);
        }
    }

    private void alias(Session s, String alias) {
        Account me = s.account;
        if (alias.isEmpty() || alias.contains(" ") || alias.contains(".")) {
            s.send("CHAT", "ALIAS", "INVALID");
            s.send("SENDMSG", "INFO", "An alias needs letters and no spaces or dots.");
        } else if (!s.rooms.isEmpty()) {
            s.send("CHAT", "ALIAS", "INROOM");
            s.send("SENDMSG", "INFO", "Leave your rooms before changing the alias.");
        } else {
            // Aliases are names in rooms: one is taken while another account uses it in a room.
            for (Room r : rooms.values()) {
                Member m = r.members.get(alias);
                if (m != null && m.session.account != me) {
                    s.send("CHAT", "ALIAS", "TAKEN");
                    s.send("SENDMSG", "INFO", "The alias " + alias + " is taken.");
                    return;
                }
            }
            me.alias = alias;
            s.send("CHAT", "ALIAS", "DONE");
            s.send("CHAT", "CURALIAS", alias);
            String[] held = heldJoins.remove(s);
            if (held != null) {
                join(s, held[0], held[1]);
            }
        }
    }

    private void invite(Session s, Room r, String who) {
        Account me = s.account;
        Account target = server.byId(server.normalize(who));
        for (Account.Contact c : me.contacts.values()) {
            if (target == null && c.nick.equalsIgnoreCase(who)) {
                target = server.byId(c.id);
            }
        }
        Session ts = target == null ? null : server.online.get(target.number);
        if (ts == null) {
            s.send("SENDMSG", "INFO", who + " is not online and cannot be invited.");
        } else {
            ts.send("CHAT", "INVITE", r.name, me.alias);
        }
    }

    /** A room message: "!text" is brown, "?colour text" takes that colour. */
    private void say(Room r, String alias, String text) {
        String colour = "0x000000";
        if (text.startsWith("!")) {
            colour = COLOURS.get("brown");
            text = text.substring(1);
        } else if (text.startsWith("?")) {
            for (Map.Entry<String, String> e : COLOURS.entrySet()) {
                if (text.startsWith("?" + e.getKey())) {
                    colour = e.getValue();
                    text = text.substring(1 + e.getKey().length()).trim();
                    break;
                }
            }
        }
        for (Member m : r.members.values()) {
            m.session.send("CHAT", "RETMSG", r.name, alias, text, colour);
        }
    }

    /** A whisper to "nick.room@chat.domain": sent to that member as from "alias.room@chat.domain". */
    void whisper(Session s, String to, String text, String time) {
        String local = to.substring(0, to.indexOf("@chat.")).toLowerCase();
        for (Room r : rooms.values()) {
            String suffix = "." + r.name.toLowerCase();
            if (!local.endsWith(suffix)) {
                continue;
            }
            String nick = local.substring(0, local.length() - suffix.length());
            Member self = null;
            for (Member m : r.members.values()) {
                if (m.session == s) {
                    self = m;
                }
            }
            for (Member m : r.members.values()) {
                if (m.alias.equalsIgnoreCase(nick) && self != null) {
                    String from = (self.alias + "." + r.name + "@chat." + ChatServer.DOMAIN).toLowerCase();
                    m.session.send("RETMSG", "CHAT", to, from, time, text);
                    return;
                }
            }
        }
        s.send("SENDMSG", "INFO", "Whisper not delivered: " + to + " is not in the room.");
    }

    private void remove(Room r, Member m) {
        for (Member other : r.members.values()) {
            other.session.send("CHAT", "LEAVE", r.name, m.alias);
        }
        r.members.remove(m.alias);
        m.session.rooms.remove(r.name);
        if (r.members.isEmpty() && !r.seeded) {
            rooms.remove(r.name);
            ChatServer.log("   room " + r.name + " closed");
        }
    }

    /** A closed session leaves all its rooms. */
    void leaveAll(Session s) {
        heldJoins.remove(s);
        for (String name : new ArrayList<String>(s.rooms)) {
            Room r = rooms.get(name);
            if (r == null) {
                continue;
            }
            List<Member> mine = new ArrayList<Member>();
            for (Member m : r.members.values()) {
                if (m.session == s) {
                    mine.add(m);
                }
            }
            for (Member m : mine) {
                remove(r, m);
            }
        }
    }

    private static Object[] line(Room r) {
        return new Object[] {"CHAT", "ROOM", r.name, r.members.size(), r.max, r.password.isEmpty() ? "public" : "private"};
    }
}
