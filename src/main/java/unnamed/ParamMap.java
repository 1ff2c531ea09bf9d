/*
 * Holds a title, a subtitle and a string-keyed table of string values. setParam and setString both
 * store into the same table, getParam reads it back, and posX starts at -5000.
 */
package unnamed;

import java.util.Hashtable;

public final class ParamMap {
    public String title;
    public String subtitle;
    public Hashtable params;
    public int posX = -5000;

    public ParamMap() {
        params = new Hashtable();
    }

    public final void setParam(String key, String value) {
        params.put(key, value);
    }

    public final void setString(String key, String value) {
        params.put(key, value);
    }

    public final String getParam(String key) {
        return (String) params.get(key);
    }
}
