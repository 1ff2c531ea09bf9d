package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

import static org.junit.Assert.assertTrue;

/**
 * The other side of a two-sided job: a second account on the server stand-in, spoken to over the same
 * framed protocol the program uses (6-digit length, then '|'-ended fields). It keeps every frame it gets.
 */
public final class Peer {
    private final Socket socket;
    private final OutputStream out;
    private final Vector received = new Vector();

    /** Connects and logs in with the given number and password. */
    public Peer(String number, String password) throws Exception {
        socket = new Socket("127.0.0.1", 110);
        out = socket.getOutputStream();
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread() {
            public void run() {
                try {
                    byte[] header = new byte[6];
                    while (true) {
                        in.readFully(header);
                        byte[] payload = new byte[Integer.parseInt(new String(header, "US-ASCII"))];
                        in.readFully(payload);
                        synchronized (received) {
                            received.addElement(new String(payload, "UTF-8"));
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        send("CHECKCON|4.0|");
        send("XLOGIN|YB|" + number + "|" + password + "||");
        waitFor("XLOGIN|SUCCESS");
    }

    public void send(String frame) throws Exception {
        byte[] payload = ("G|" + frame).getBytes("UTF-8");
        String length = "00000" + payload.length;
        out.write(length.substring(length.length() - 6).getBytes("US-ASCII"));
        out.write(payload);
        out.flush();
    }

    /** Waits for a frame that starts with the given text and returns it. */
    public String waitFor(final String start) throws Exception {
        final String[] found = new String[1];
        Phone.waitFor("the peer to get " + start, new Phone.Check() {
            public boolean ok() {
                synchronized (received) {
                    for (int i = 0; i < received.size(); i++) {
                        if (((String) received.elementAt(i)).startsWith(start)) {
                            found[0] = (String) received.elementAt(i);
                            received.removeElementAt(i);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        assertTrue(found[0] != null);
        return found[0];
    }

    public void close() throws Exception {
        socket.close();
    }

    /** Enrolls a new account on the server (as the enrollment wizard's last step does) and logs it in. */
    public static Peer enroll(String number, String password) throws Exception {
        Socket socket = new Socket("127.0.0.1", 110);
        OutputStream out = socket.getOutputStream();
        String[] frames = { "G|CHECKCON|4.0|", "G|D3S|ENROLL|" + number + "|" + password + "|||" };
        for (int i = 0; i < frames.length; i++) {
            String length = "00000" + frames[i].length();
            out.write((length.substring(length.length() - 6) + frames[i]).getBytes("US-ASCII"));
        }
        out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[6];
        String frame = "";
        while (!frame.startsWith("D3S|ENROLL|CREATESUCCESS")) {
            in.readFully(header);
            byte[] payload = new byte[Integer.parseInt(new String(header, "US-ASCII"))];
            in.readFully(payload);
            frame = new String(payload, "UTF-8");
        }
        socket.close();
        return new Peer(number, password);
    }

    /** Sends a frame with a binary tail: the fields, then the length and the bytes, e.g. "SENDFILE|id|". */
    public void sendWithBytes(String fields, byte[] data) throws Exception {
        byte[] head = ("G|" + fields + data.length + "|").getBytes("UTF-8");
        String length = "00000" + (head.length + data.length);
        out.write(length.substring(length.length() - 6).getBytes("US-ASCII"));
        out.write(head);
        out.write(data);
        out.flush();
    }
}
