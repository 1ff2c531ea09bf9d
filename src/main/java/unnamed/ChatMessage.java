package unnamed;

/**
 * One chat line: the conversation or room it belongs to, its sender, the wrapped text lines, the
 * time and the colour ("0xRRGGBB").
 */
public final class ChatMessage {
    public String roomId;
    public String sender;
    public String[] parts;
    public String time;
    public String color;

    public ChatMessage(String roomId, String sender, String[] parts, String time, String color) {
        this.roomId = roomId;
        this.sender = sender;
        this.parts = parts;
        this.time = time;
        this.color = color;
    }

    /** The colour as an int; "", text that is not hex, or null give 0 (black). */
    public final int getColor() {
        String c = this.color;
        if (c == null) {
            return 0;
        }
        if (c.startsWith("0x") || c.startsWith("0X")) {
            c = c.substring(2);
        } else if (c.startsWith("#")) {
            c = c.substring(1);
        }
        try {
            return Integer.parseInt(c, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
