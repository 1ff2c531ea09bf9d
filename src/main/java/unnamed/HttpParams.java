package unnamed;

/**
 * The body of an application/x-www-form-urlencoded POST, built one parameter at a time.
 */
public final class HttpParams
{
    private StringBuffer body;

    public HttpParams() {
        this.body = new StringBuffer();
    }

    public final void setParam(String key, String value) {
        if (this.body.length() > 0) {
            this.body.append('&');
        }
        this.body.append(key).append('=');
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = value.getBytes();
        }
        // Letters, digits and "-_.~" go as they are; every other byte as %XX.
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.~".indexOf(b) != -1) {
                this.body.append((char) b);
            } else {
                this.body.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
    }

    public final void setParam(String key, int value) {
        this.setParam(key, String.valueOf(value));
    }

    public String toString() {
        return this.body.toString();
    }
}
