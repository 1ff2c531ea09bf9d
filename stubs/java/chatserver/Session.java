/*
 * Server stand-in (stubs/, not part of the MIDlet): one client connection. Reads the program's
 * frames ("%06d" length of "G|"+payload, then both) and writes replies ("%06d" length, payload).
 */
package chatserver;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

final class Session implements Runnable {
    private final ChatServer server;
    private final Socket socket;
    private final OutputStream out;
    final int no;
    /** The signed-in account, null before login. */
    Account account;
    /** Other IM networks signed in through this session (YAHOO, GTALK, MSN, ICQ, AIM). */
    final Set<String> networks = new LinkedHashSet<String>();
    /** Rooms this session is a member of. */
    final Set<String> rooms = new LinkedHashSet<String>();
    private boolean closed;

    Session(ChatServer server, Socket socket, int no) throws IOException {
        this.server = server;
        this.socket = socket;
        this.no = no;
        this.out = new BufferedOutputStream(socket.getOutputStream());
    }

    /** The address the client connected to. */
    java.net.InetAddress localAddress() {
        return socket.getLocalAddress();
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[6];
            while (true) {
                in.readFully(header);
                int length = Integer.parseInt(new String(header, StandardCharsets.US_ASCII));
                byte[] payload = new byte[length];
                in.readFully(payload);
                int start = (length >= 2 && payload[0] == 'G' && payload[1] == '|') ? 2 : 0;
                Packet p = new Packet(payload, start);
                ChatServer.log("<< #" + no + " " + p.show().substring(start));
                server.handle(this, p);
            }
        } catch (EOFException e) {
            ChatServer.log("-- #" + no + " closed by the client");
        } catch (NumberFormatException e) {
            ChatServer.log("-- #" + no + " bad frame header, closing");
        } catch (IOException e) {
            ChatServer.log("-- #" + no + " " + e.getMessage());
        } finally {
            close();
            server.closed(this);
        }
    }

    /** Sends a text reply made of the given fields. */
    void send(Object... fields) {
        write(Packet.join(fields).getBytes(StandardCharsets.UTF_8), -1);
    }

    /** Sends fields followed by raw bytes, e.g. FILESTORE|path|type|len| + bytes. */
    void sendWithBytes(byte[] data, Object... fields) {
        byte[] head = Packet.join(fields).getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[head.length + data.length];
        System.arraycopy(head, 0, payload, 0, head.length);
        System.arraycopy(data, 0, payload, head.length, data.length);
        write(payload, head.length);
    }

    private synchronized void write(byte[] payload, int textLength) {
        if (closed) {
            return;
        }
        if (payload.length > 999999) {
            ChatServer.log("!! #" + no + " reply of " + payload.length + " bytes is too long for the frame header, dropped");
            return;
        }
        String text = new String(payload, 0, textLength < 0 ? payload.length : textLength, StandardCharsets.UTF_8);
        ChatServer.log(">> #" + no + " " + (text.length() > 160 ? text.substring(0, 160) + "..." : text)
                + (textLength < 0 ? "" : "[" + (payload.length - textLength) + " bytes]"));
        try {
            out.write(String.format("%06d", payload.length).getBytes(StandardCharsets.US_ASCII));
            out.write(payload);
            out.flush();
        } catch (IOException e) {
            ChatServer.log("-- #" + no + " write failed: " + e.getMessage());
            close();
        }
    }

    synchronized void close() {
        if (!closed) {
            closed = true;
            try {
                socket.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }

    String id() {
        return account == null ? null : account.id;
    }
}
