/*
 * Server stand-in (stubs/, not part of the MIDlet): one frame's payload, read as '|'-terminated
 * text fields with an optional raw byte tail, and the builder for reply payloads.
 */
package chatserver;

import java.nio.charset.StandardCharsets;

final class Packet {
    private final byte[] data;
    private int pos;

    Packet(byte[] data, int start) {
        this.data = data;
        this.pos = start;
    }

    /** The next field; a last field without its '|' is returned whole. */
    String next() {
        int end = pos;
        while (end < data.length && data[end] != '|') {
            end++;
        }
        String s = new String(data, pos, end - pos, StandardCharsets.UTF_8);
        pos = Math.min(end + 1, data.length);
        return s;
    }

    /** Whether any field is left. */
    boolean more() {
        return pos < data.length;
    }

    int nextInt(int def) {
        try {
            return Integer.parseInt(next().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Up to n raw bytes from the current position (binary tails: SENDFILE, AVATAR|SET). */
    byte[] bytes(int n) {
        n = Math.max(0, Math.min(n, data.length - pos));
        byte[] b = new byte[n];
        System.arraycopy(data, pos, b, 0, n);
        pos += n;
        return b;
    }

    /** The payload as text for the log: up to 160 bytes, cut at the first control byte. */
    String show() {
        int end = 0;
        while (end < data.length && end < 160 && (data[end] & 0xff) >= 0x20) {
            end++;
        }
        String s = new String(data, 0, end, StandardCharsets.UTF_8);
        return end < data.length ? s + "...[" + data.length + " bytes]" : s;
    }

    /** Joins fields the way the program reads them: every field ends with '|'. */
    static String join(Object... fields) {
        StringBuilder sb = new StringBuilder();
        for (Object f : fields) {
            sb.append(f == null ? "" : String.valueOf(f).replace('|', '/')).append('|');
        }
        return sb.toString();
    }
}
