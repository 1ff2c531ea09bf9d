/*
 * RecordStore filter that accepts a record when its first byte equals the given character's
 * numeric value.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

public final class FirstByteFilter implements RecordFilter {
    private char firstByte;

    public FirstByteFilter(char c) {
        firstByte = c;
    }

    public final boolean matches(byte[] record) {
        return record[0] == firstByte;
    }
}
