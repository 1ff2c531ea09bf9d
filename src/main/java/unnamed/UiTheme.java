/*
 * Holds shared look-and-feel settings behind a lazily created instance: fixed fonts, named colours
 * and named image resource paths. Colours are stored as decimal strings of hex values that getInt
 * parses back, and image paths are looked up by key.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final class UiTheme
{
    /**
     * Fonts come from Font.getFont(face, style, size), where face 64 is proportional and 0 is
     * system, style 0 is plain, 1 bold and 2 italic, and size 8 is small, 0 medium and 16 large.
     */
    public static final Font smallFont;
    public static final Font smallBoldFont;
    public static final Font smallItalicFont;
    public static final Font mediumFont;
    public static final Font mediumBoldFont;
    public static final Font largeFont;
    public static final Font largeBoldFont;
    /**
     * Setting name to value; the colours are decimal strings, so "FF9933" is stored as "16750899".
     */
    public Hashtable values;
    public Hashtable images;
    private static UiTheme instance;
    
    public static UiTheme getInstance() {
        if (UiTheme.instance == null) {
            UiTheme.instance = new UiTheme();
        }
        return UiTheme.instance;
    }
    
    static {
        smallFont = Font.getFont(64, 0, 8);
        smallBoldFont = Font.getFont(0, 1, 8);
        smallItalicFont = Font.getFont(0, 2, 8);
        mediumBoldFont = Font.getFont(0, 1, 0);
        mediumFont = Font.getFont(0, 0, 0);
        Font.getFont(0, 2, 0);
        Font.getFont(0, 2, 16);
        largeBoldFont = Font.getFont(0, 1, 16);
        largeFont = Font.getFont(0, 0, 16);
    }
    
    public UiTheme() {
        this.values = new Hashtable();
        this.values.put("DLG_FILL", String.valueOf(Integer.parseInt("000000", 16)));
        this.values.put("DLG_BORDER", String.valueOf(Integer.parseInt("FFFFFF", 16)));
        this.values.put("DLG_TXT", String.valueOf(Integer.parseInt("FFFFFF", 16)));
        this.values.put("DLG_BTN_BORDER", String.valueOf(Integer.parseInt("FF9933", 16)));
        this.values.put("STAT_BAR_FILL", String.valueOf(Integer.parseInt("555555", 16)));
        this.values.put("STAT_BAR_BORDER", String.valueOf(Integer.parseInt("CCCCCC", 16)));
        this.values.put("STAT_BAR_TEXT", String.valueOf(Integer.parseInt("555555", 16)));
        this.values.put("TICKER_BORDER", String.valueOf(Integer.parseInt("000000", 16)));
        this.values.put("TICKER_TEXT", String.valueOf(Integer.parseInt("FFFFFF", 16)));
        this.values.put("TICKER_MSG_TEXT", String.valueOf(Integer.parseInt("000000", 16)));
        this.values.put("TICKER_FILL", String.valueOf(Integer.parseInt("D7AF04", 16)));
        // A Hashtable holds one value per key, so this later put is the value TICKER_FILL keeps.
        this.values.put("TICKER_FILL", String.valueOf(Integer.parseInt("777777", 16)));
        this.images = new Hashtable();
        System.out.println("avatar");
        // Image key to resource path; getImagePath returns null for a key not in the map.
        this.images.put("frameImage", "/image/frameImage.png");
        this.images.put("framebottom", "/image/framebottom.png");
        this.images.put("formscreen", "/image/formscreen.png");
        this.images.put("fold", "/image/fold.png");
        this.images.put("Wallpaper", "/image/Wallpaper.png");
    }
    
    /**
     * Stores the value as given; getInt casts it to String and parses it as decimal.
     */
    public final void put(final String s, final Object o) {
        this.values.put(s, o);
    }
    
    /**
     * A missing key gives 0. For example, getInt("DLG_BTN_BORDER") returns 16750899.
     */
    public final int getInt(final String s) {
        int n = 0;
        final String s2 = (String)this.values.get(s);
        if (s2 != null) {
            n = Integer.parseInt(s2);
        }
        return n;
    }
    
    public final String getImagePath(final String s) {
        return (String)this.images.get(s);
    }
}
