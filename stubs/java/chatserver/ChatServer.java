/*
 * Server stand-in (stubs/, not part of the MIDlet): the chat server the program talks to over its
 * socket, plus the HTTP image service. Accounts, contacts, presence, messages, photos, avatars,
 * widgets, theme packs, tips and ads are handled here; rooms in Rooms, HTTP in HttpService.
 * Sign-in by PIN, SMS and ads are plain stand-ins: the PIN and "SMS" texts go to the log.
 *
 * Usage: java [-Dchatserver.ads=false] [-Dchatserver.host=<host to move clients to>] chatserver.ChatServer [socketPort=110] [httpPort=80] [dataDir=stubs/data]
 */
package chatserver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class ChatServer {
    static final String DOMAIN = "server.example";
    private static final String[] PRESENCE = {"OFFLINE", "AVAILABLE", "CHAT", "AWAY", "DND", "INVISIBLE"};

    final File dataDir;
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<String, Session> online = new HashMap<String, Session>();
    private final Map<String, String> pins = new HashMap<String, String>();
    private final List<String> verified = new ArrayList<String>();
    final Rooms rooms = new Rooms(this);
    final HttpService http;
    private final Random random = new Random();
    private int photoCount;
    private int adCount;
    /** Open queries: key -> the session that asked (the QUERY|ASK stand-in for the service that poses them). */
    private final Map<String, Session> askers = new HashMap<String, Session>();

    ChatServer(File dataDir, int httpPort) {
        this.dataDir = dataDir;
        this.http = new HttpService(this, httpPort);
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : 110;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        File dataDir = new File(args.length > 2 ? args[2] : "stubs/data");
        ChatServer server = new ChatServer(dataDir, httpPort);
        server.loadSeeds();
        server.http.start();
        ServerSocket listener = new ServerSocket(socketPort, 50, InetAddress.getByName("0.0.0.0"));
        log("chat server on port " + socketPort + ", image service on port " + httpPort + ", data in " + dataDir.getAbsolutePath());
        int count = 0;
        while (true) {
            Socket socket = listener.accept();
            Session session = new Session(server, socket, ++count);
            log("-- #" + count + " connected from " + socket.getRemoteSocketAddress() + " to " + socket.getLocalAddress());
            new Thread(session, "session-" + count).start();
        }
    }

    static synchronized void log(String line) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + line);
    }

    /** Seed accounts: "number|password|alias|contact,contact|" lines in accounts.txt; '#' starts a comment. */
    private void loadSeeds() throws IOException {
        rooms.load(dataDir);
        File file = new File(dataDir, "accounts.txt");
        if (!file.exists()) {
            return;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            Packet p = new Packet(line.trim().getBytes(StandardCharsets.UTF_8), 0);
            Account a = new Account(p.next(), DOMAIN, p.next());
            a.alias = p.next();
            accounts.put(a.number, a);
            for (String c : p.next().split(",")) {
                if (!c.trim().isEmpty()) {
                    Account.Contact contact = new Account.Contact(c.trim() + "@" + DOMAIN, "", "Friends");
                    a.contacts.put(contact.id, contact);
                    a.allowed.add(contact.id);
                }
            }
        }
        for (Account a : accounts.values()) {
            for (Account.Contact c : a.contacts.values()) {
                Account other = byId(c.id);
                c.nick = other == null ? c.id.substring(0, c.id.indexOf('@')) : other.alias;
            }
        }
        log("seed accounts: " + accounts.keySet());
    }

    Account byId(String id) {
        if (id == null) {
            return null;
        }
        int slash = id.indexOf('/');
        if (slash >= 0) {
            id = id.substring(0, slash);
        }
        return accounts.get(id.endsWith("@" + DOMAIN) ? id.substring(0, id.length() - DOMAIN.length() - 1) : id);
    }

    String normalize(String id) {
        id = id.trim();
        return id.indexOf('@') < 0 ? id + "@" + DOMAIN : id.toLowerCase();
    }

    /** Sends to an account now, or holds the frame until its next login. */
    void deliver(Account to, Object... fields) {
        Session s = online.get(to.number);
        if (s != null) {
            s.send(fields);
        } else {
            to.held.add(fields);
            log("   held for " + to.id + ": " + Packet.join(fields));
        }
    }

    synchronized void handle(Session s, Packet p) {
        String command = p.next();
        switch (command) {
            case "CHECKCON":
                s.send("CONNECTSUCCESS", DOMAIN);
                moveIfElsewhere(s);
                return;
            case "IMALIVE":
            case "OPTION":
                return;
            case "D3S":
                d3s(s, p);
                return;
            case "YMV":
                ymv(s, p);
                return;
            case "XLOGIN":
                login(s, p);
                return;
            case "LOGOUT":
                logout(s, p.next());
                return;
            default:
                break;
        }
        if (s.account == null) {
            s.send("SENDMSG", "INFO", "Please log in first.");
            return;
        }
        Account me = s.account;
        switch (command) {
            case "PRESENCE":
                me.presence = p.nextInt(1);
                me.statusText = p.next();
                announce(me, "update");
                break;
            case "SENDMSG":
                message(s, p.next(), p.next(), p.next());
                break;
            case "ADDFRIEND":
            case "EDITFRIEND":
            case "DELETEFRIEND":
            case "ALLOWFRIEND":
            case "DENYFRIEND":
            case "ROSTERGROUP":
                contacts(s, command, p);
                break;
            case "AVATAR":
                avatar(s, p);
                break;
            case "TOTD":
                tipAndAds(s);
                break;
            case "SENDFILE":
                photo(s, p);
                break;
            case "WIDGET":
                widget(s, p);
                break;
            case "CHAT":
                rooms.handle(s, p);
                break;
            case "FORM":
                String hint = p.next();
                String text = p.next();
                log("   form " + hint + " from " + me.id + ": " + text);
                if (hint.equals("chatentrancemsg")) {
                    me.entranceMessage = text;
                    s.send("SENDMSG", "INFO", "Entrance message saved.");
                }
                break;
            case "QUERY":
                query(s, p);
                break;
            default:
                log("   unknown request " + command);
        }
    }

    /**
     * QUERY|ASK|number|key|label|title|type|[constraint or count|options..|] puts a query to that account (the
     * program shows its form); the answer QUERY|key|label|text| is logged and sent back to the asker as
     * QUERY|ANSWER|id|key|label|text|.
     */
    private void query(Session s, Packet p) {
        String key = p.next();
        if (key.equals("ASK")) {
            Account to = accounts.get(p.next());
            List<String> fields = new ArrayList<String>();
            fields.add("QUERY");
            while (p.more()) {
                fields.add(p.next());
            }
            if (to == null || fields.size() < 5) {
                s.send("SENDMSG", "INFO", "No such account or query.");
                return;
            }
            askers.put(fields.get(1), s);
            log("   query " + fields.get(1) + " put to " + to.id);
            deliver(to, fields.toArray());
            return;
        }
        String label = p.next();
        String answer = p.next();
        log("   query answer from " + s.account.id + ": " + key + " " + label + " = " + answer);
        Session asker = askers.remove(key);
        if (asker != null) {
            asker.send("QUERY", "ANSWER", s.account.id, key, label, answer);
        }
    }

    synchronized void closed(Session s) {
        Account a = s.account;
        rooms.leaveAll(s);
        if (a != null && online.get(a.number) == s) {
            online.remove(a.number);
            a.presence = 0;
            announce(a, "update");
            log("   " + a.id + " is offline");
        }
        s.account = null;
    }

    /**
     * With -Dchatserver.host=<name>, the host clients are to use: a client that reached this server under another
     * address is told CHANGEHOST|<name>| (used on its next connect).
     */
    private void moveIfElsewhere(Session s) {
        String host = System.getProperty("chatserver.host");
        if (host == null) {
            return;
        }
        try {
            if (!InetAddress.getByName(host).equals(s.localAddress())) {
                log("   reached at " + s.localAddress() + ", moving the client to " + host);
                s.send("CHANGEHOST", host);
            }
        } catch (IOException e) {
            log("   cannot resolve chatserver.host " + host);
        }
    }

    // ---- enrollment and sign-in (plain stand-in) ----

    private void d3s(Session s, Packet p) {
        String action = p.next();
        String number = p.next();
        Account a = accounts.get(number);
        if (action.equals("CHECKID")) {
            s.send("D3S", "CHECKID", a != null ? "Y" : "N");
        } else if (action.equals("ENROLL")) {
            String password = p.next();
            String email = p.next();
            if (number.isEmpty() || password.isEmpty()) {
                s.send("SENDMSG", "INFO", "Number and password are needed.");
            } else if (a != null && !verified.contains(number)) {
                s.send("SENDMSG", "INFO", "The number " + number + " is already enrolled. Verify it by PIN to enroll again.");
            } else {
                if (!verified.contains(number)) {
                    log("   note: " + number + " enrolls without a verified PIN");
                }
                if (a == null) {
                    a = new Account(number, DOMAIN, password);
                    accounts.put(number, a);
                }
                a.password = password;
                a.email = email;
                verified.remove(number);
                log("   enrolled " + a.id + " (email " + email + ")");
                s.send("D3S", "ENROLL", "CREATESUCCESS");
            }
        } else if (action.equals("PWRET") || action.equals("RETPASS")) {
            if (a == null) {
                s.send("SENDMSG", "INFO", "There is no account for " + number + ".");
            } else {
                log("   SMS to " + number + ": Your password is " + a.password);
                s.send("SENDMSG", "INFO", "Your password has been sent to " + number + " by SMS.");
            }
        } else {
            log("   unknown D3S request " + action);
        }
    }

    private void ymv(Session s, Packet p) {
        String action = p.next();
        String number = p.next();
        if (action.equals("REGISTER")) {
            String pin = String.valueOf(1000 + random.nextInt(9000));
            pins.put(number, pin);
            log("   SMS to " + number + ": Your PIN is " + pin);
        } else if (action.equals("VERIFY")) {
            boolean ok = pins.containsKey(number) && pins.get(number).equals(p.next().trim());
            if (ok) {
                pins.remove(number);
                verified.add(number);
            }
            s.send("YMV", "VERIFY", ok ? "OK" : "NO");
        } else if (action.equals("SELF")) {
            // Self verification: the phone texted itself this PIN; the next VERIFY must give it.
            pins.put(number, p.next().trim());
        }
    }

    private void login(Session s, Packet p) {
        String type = p.next();
        String name = p.next();
        String password = p.next();
        if (!type.equals("YB")) {
            // Another IM network: the account is taken as given and the network marked online.
            if (s.account == null) {
                s.send("SENDMSG", "INFO", "Please log in first.");
                return;
            }
            String network = network(type);
            s.networks.add(network);
            log("   " + s.account.id + " signed in to " + network + " as " + name);
            s.send("XLOGIN", network, "1");
            return;
        }
        Account a = accounts.get(name);
        if (a == null || !a.password.equals(password)) {
            s.send("SENDMSG", "INFO", "Login Failed!");
            return;
        }
        Session old = online.get(a.number);
        if (old != null && old != s) {
            old.send("LOGOUT");
            old.account = null;
            old.close();
        }
        s.account = a;
        online.put(a.number, s);
        if (a.presence == 0) {
            a.presence = 1;
        }
        for (Account.Contact c : a.contacts.values()) {
            sendRoster(s, c);
        }
        s.send("XLOGIN", "SUCCESS", "");
        s.send("CHAT", "CURALIAS", a.alias);
        for (Account.Contact c : a.contacts.values()) {
            Account other = byId(c.id);
            if (other != null && sees(a, other) && visible(other) != 0) {
                s.send(presenceOf(other, a, "update"));
            }
        }
        announce(a, "update");
        List<Object[]> held = new ArrayList<Object[]>(a.held);
        a.held.clear();
        for (Object[] frame : held) {
            s.send(frame);
        }
        if (!a.themesSent) {
            a.themesSent = true;
            sendThemes(s);
        }
    }

    static String network(String type) {
        String t = type.toLowerCase();
        return t.equals("google") ? "GTALK" : t.equals("yahoo") ? "YAHOO" : t.equals("msn") ? "MSN" : type.toUpperCase();
    }

    private void logout(Session s, String network) {
        if (network.isEmpty() || network.indexOf("YehBA") >= 0) {
            s.send("LOGOUT");
            s.close();
        } else {
            s.networks.remove(network(network));
            s.send("XLOGIN", network(network), "2");
        }
    }

    // ---- contacts and presence ----

    void sendRoster(Session s, Account.Contact c) {
        Account other = byId(c.id);
        // The program keeps one group per ROSTER line: the one assigned last.
        String group = c.groups.get(c.groups.size() - 1);
        boolean seen = other != null && sees(s.account, other);
        s.send("ROSTER", c.id, c.nick, PRESENCE[seen ? visible(other) : 0], seen ? other.statusText : "", group, c.id.endsWith("@" + DOMAIN) ? "0" : "3");
    }

    /** Whether viewer has subject as a contact and subject allows it. */
    boolean sees(Account viewer, Account subject) {
        return viewer.contacts.containsKey(subject.id) && subject.allowed.contains(viewer.id);
    }

    private int visible(Account a) {
        return online.containsKey(a.number) && a.presence != 5 ? a.presence : 0;
    }

    /** The ONLINEFRIENDS line that tells viewer about subject. */
    Object[] presenceOf(Account subject, Account viewer, String action) {
        int code = sees(viewer, subject) ? visible(subject) : 0;
        String text = code != 0 && !subject.statusText.isEmpty() ? "(" + subject.statusText + ")" : "";
        return new Object[] {"ONLINEFRIENDS", viewer.id, subject.id, PRESENCE[code] + text, action, subject.avatarHash};
    }

    /** Fans a presence change out to the online accounts that have a as a contact. */
    void announce(Account a, String action) {
        for (Session s : online.values()) {
            if (s.account != null && s.account != a && s.account.contacts.containsKey(a.id)) {
                s.send(presenceOf(a, s.account, action));
            }
        }
    }

    private void contacts(Session s, String command, Packet p) {
        Account me = s.account;
        if (command.equals("ROSTERGROUP")) {
            p.next();
            String group = p.next();
            int n = p.nextInt(0);
            List<String> members = new ArrayList<String>();
            for (int i = 0; i < n; i++) {
                members.add(normalize(p.next()));
            }
            for (Account.Contact c : me.contacts.values()) {
                boolean in = members.contains(c.id);
                if (in) {
                    c.groups.remove(group);
                    c.groups.add(group);
                } else if (!in && c.groups.contains(group) && c.groups.size() > 1) {
                    c.groups.remove(group);
                }
            }
            log("   group " + group + " of " + me.id + " now holds " + members);
            return;
        }
        String id = normalize(p.next());
        String nick = p.next();
        Account other = byId(id);
        Account.Contact c = me.contacts.get(id);
        if (command.equals("ADDFRIEND")) {
            if (id.equals(me.id)) {
                s.send("SENDMSG", "INFO", "You cannot add yourself.");
                return;
            }
            if (c == null) {
                c = new Account.Contact(id, nick, "Friends");
                me.contacts.put(id, c);
            }
            c.nick = nick;
            me.allowed.add(id);
            sendRoster(s, c);
            if (other == null) {
                s.send("SENDMSG", "INFO", id + " has no account here. The contact stays offline.");
            } else if (other.allowed.contains(me.id)) {
                s.send(presenceOf(other, me, "update"));
                if (online.containsKey(other.number)) {
                    online.get(other.number).send(presenceOf(me, other, "update"));
                }
            } else {
                deliver(other, "SUBREQ", me.id, me.alias);
            }
        } else if (command.equals("EDITFRIEND")) {
            if (c != null) {
                c.nick = nick;
                sendRoster(s, c);
            }
        } else if (command.equals("DELETEFRIEND")) {
            me.contacts.remove(id);
            me.allowed.remove(id);
            if (other != null && online.containsKey(other.number) && other.contacts.containsKey(me.id)) {
                online.get(other.number).send(presenceOf(me, other, "update"));
            }
        } else if (command.equals("ALLOWFRIEND")) {
            me.allowed.add(id);
            if (c == null) {
                c = new Account.Contact(id, nick.isEmpty() ? (other != null ? other.alias : id) : nick, "YehBA*");
                me.contacts.put(id, c);
            }
            if (other != null) {
                s.send(presenceOf(other, me, "update"));
                if (online.containsKey(other.number)) {
                    online.get(other.number).send(presenceOf(me, other, "update"));
                }
            }
        } else if (command.equals("DENYFRIEND")) {
            me.allowed.remove(id);
            if (other != null && other.contacts.containsKey(me.id)) {
                other.contacts.remove(me.id);
                deliver(other, "ONLINEFRIENDS", other.id, me.id, "OFFLINE", "remove", "");
                deliver(other, "SENDMSG", "INFO", me.alias + " did not accept your contact request.");
            }
        }
    }

    // ---- one-to-one messages ----

    private void message(Session s, String kind, String to, String text) {
        Account me = s.account;
        if (!kind.equals("CHAT")) {
            log("   SMS from " + me.id + " to " + to + ": " + text);
            return;
        }
        Calendar now = Calendar.getInstance();
        String time = now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE);
        if (to.indexOf("@chat.") > 0) {
            rooms.whisper(s, to, text, time);
            return;
        }
        Account other = byId(to);
        if (other == null) {
            s.send("SENDMSG", "INFO", "Message not delivered: " + to + " is not on this server.");
            return;
        }
        deliver(other, "RETMSG", "CHAT", other.id, me.id, time, text);
    }

    // ---- avatars ----

    private void avatar(Session s, Packet p) {
        String action = p.next();
        if (action.equals("SET")) {
            int length = p.nextInt(0);
            byte[] data = p.bytes(length);
            if (HttpService.read(data) == null) {
                s.send("SENDMSG", "INFO", "The avatar is not an image.");
                return;
            }
            s.account.avatar = data;
            s.account.avatarHash = hash(data);
            log("   avatar of " + s.account.id + " stored, " + data.length + " bytes, hash " + s.account.avatarHash);
            announce(s.account, "update");
        } else if (action.equals("GET")) {
            String id = normalize(p.next());
            int w = p.nextInt(0);
            int h = p.nextInt(0);
            Account a = byId(id);
            byte[] image = a == null || a.avatar == null ? new byte[0] : HttpService.scale(a.avatar, w, h);
            s.sendWithBytes(image, "AVATAR", "DATA", id, a == null ? "" : a.avatarHash, image.length);
        }
    }

    static String hash(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(Arrays.hashCode(data));
        }
    }

    // ---- photos ----

    private void photo(Session s, Packet p) {
        String target = normalize(p.next());
        int length = p.nextInt(0);
        byte[] data = p.bytes(length);
        if (data.length != length || HttpService.read(data) == null) {
            s.send("SENDMSG", "INFO", "The photo could not be read.");
            return;
        }
        String name = "p/" + (++photoCount) + (data[0] == (byte) 0xFF ? ".jpg" : ".png");
        http.photos.put(name, data);
        String url = http.base() + name;
        s.send("SENDFILE", "COMPLETE", url);
        log("   photo from " + s.account.id + " for " + target + " at " + url);
        Account other = byId(target);
        if (other == null) {
            return;
        }
        deliver(other, "ALBUM", "SHARE", s.account.id, url);
    }

    // ---- tip of the day and ads (plain stand-in) ----

    private void tipAndAds(Session s) {
        List<String> tips = new ArrayList<String>();
        File file = new File(dataDir, "tips.txt");
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    tips.add(line.trim());
                }
            }
        } catch (IOException e) {
            log("   no tips: " + e.getMessage());
        }
        if (!tips.isEmpty()) {
            s.send("TOTD", tips.get(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % tips.size()));
        }
        if (!Boolean.parseBoolean(System.getProperty("chatserver.ads", "true"))) {
            return;
        }
        adCount++;
        s.send("D3S", "SHOWFLASH", "Ad " + adCount + ": your message could be here", "0xFFFFFF", "0x000080");
        if (adCount % 2 == 1) {
            byte[] image = HttpService.banner("Stand-in ad " + adCount + "\nYour ad here", 160, 48);
            s.sendWithBytes(image, "YBAD", "IMAGE", "ad" + adCount + ".png", image.length);
        } else {
            // Every other image ad is on the web: the program fetches it through the image service.
            String name = "ad/" + adCount + ".png";
            http.photos.put(name, HttpService.banner("Stand-in web ad " + adCount + "\nYour ad here", 160, 120));
            s.send("D3S", "SHOWIMG", http.base() + name);
        }
    }

    // ---- widgets and theme packs, from the data folder ----

    private void widget(Session s, Packet p) {
        String action = p.next();
        if (action.equals("LIST") || action.equals("LISTDEFAULT")) {
            List<Object> fields = new ArrayList<Object>(Arrays.asList((Object) "WIDGET", "LIST", 0));
            File[] dirs = new File(dataDir, "widgets").listFiles();
            if (dirs != null) {
                Arrays.sort(dirs);
                for (File dir : dirs) {
                    File info = new File(dir, "widget.xml");
                    if (info.isFile()) {
                        fields.add(dir.getName());
                        fields.add(tag(info, "name", dir.getName()));
                    }
                }
            }
            fields.set(2, (fields.size() - 3) / 2);
            s.send(fields.toArray());
        } else if (action.equals("GET")) {
            String id = p.next();
            File dir = new File(new File(dataDir, "widgets"), id);
            if (id.isEmpty() || id.contains("..") || !new File(dir, "widget.xml").isFile()) {
                s.send("SENDMSG", "INFO", "There is no widget " + id + ".");
                return;
            }
            s.send("WIDGET", "BEGIN", id);
            sendFiles(s, dir, "widgets/" + id + "/", "widget.xml");
            s.send("WIDGET", "END", id);
        } else if (action.equals("SUBMIT")) {
            String session = p.next();
            int n = p.nextInt(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < n; i++) {
                sb.append(i == 0 ? "" : ", ").append(p.next()).append('=').append(p.next());
            }
            log("   widget form " + session + " from " + s.account.id + ": " + sb);
            s.send("SENDMSG", "INFO", "Received " + n + " fields from " + session + ".");
        }
    }

    /** Sends a folder's files as FILESTORE frames, the named file first. */
    private void sendFiles(Session s, File dir, String prefix, String first) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, (x, y) -> x.getName().equals(first) ? -1 : y.getName().equals(first) ? 1 : x.getName().compareTo(y.getName()));
        for (File f : files) {
            if (!f.isFile()) {
                continue;
            }
            try {
                byte[] data = Files.readAllBytes(f.toPath());
                String type = f.getName().endsWith(".png") || f.getName().endsWith(".jpg") ? "I" : "X";
                s.sendWithBytes(data, "FILESTORE", prefix + f.getName(), type, data.length);
            } catch (IOException e) {
                log("   cannot read " + f + ": " + e.getMessage());
            }
        }
    }

    /** Sends every theme pack under data/themes once per account and server run. */
    private void sendThemes(Session s) {
        File[] packs = new File(dataDir, "themes").listFiles();
        if (packs == null || packs.length == 0) {
            return;
        }
        Arrays.sort(packs);
        s.send("RES", "BEGIN");
        for (File pack : packs) {
            if (pack.isDirectory()) {
                sendFiles(s, pack, "themes/" + pack.getName() + "/", "");
            }
        }
        s.send("RES", "END");
    }

    static String tag(File xml, String tag, String def) {
        try {
            String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
            int a = text.indexOf("<" + tag + ">");
            int b = text.indexOf("</" + tag + ">");
            return a >= 0 && b > a ? text.substring(a + tag.length() + 2, b).trim() : def;
        } catch (IOException e) {
            return def;
        }
    }
}
