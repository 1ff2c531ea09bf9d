/*
 * Reads fields from a received message. setData keeps the bytes and a text copy; readString
 * returns the text up to the next "|" and moves offset past it; readBytes copies raw bytes
 * starting at offset. reset rewinds both positions to the start.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class PacketReader
{
    public int offset;
    private int end;
    public byte[] data;
    public String text;
    
    public PacketReader() {
        this.offset = 0;
        this.end = 0;
    }
    
    public final void setData(final byte[] data) {
        this.data = data;
        this.text = new String(data);
    }
    
    public final String readString() {
        if (this.text == null) {
            this.text = new String(this.data);
        }
        final StringBuffer sb = new StringBuffer();
        try {
            this.end = this.text.indexOf("|", this.offset);
            for (int i = this.offset; i < this.end; ++i) {
                sb.append(this.text.charAt(i));
            }
            this.offset = this.end + 1;
            // The field is re-encoded with the platform charset and decoded as UTF-8. If that
            // charset is refused, the empty string is returned; a runtime failure returns the
            // characters gathered so far.
            return new String(sb.toString().getBytes(), "UTF-8");
        }
        catch (RuntimeException e) {
            return sb.toString();
        }
        catch (Exception e) {
            return "";
        }
    }
    
    public final byte[] readBytes(final int length) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(this.data, this.offset, length);
        this.offset += length;
        return byteArrayOutputStream.toByteArray();
    }
    
    public final void reset() {
        this.offset = 0;
        this.end = 0;
    }
}
