/*
 * Reads an XML configuration stream with kXML and hands what it finds to other shared objects.
 * Smiley entries become Badge objects added to InlineSpriteText, and status entries become
 * WeightedChoice objects added to AvatarSet. Theme entries fill a color table and UiTheme's image
 * table. One pass keeps a stack of open tag names and section flags, so each text event is routed
 * by the innermost open tag and the section it sits in. Each item is created on its start tag,
 * filled by text events and handed off on its end tag, stamped with the id of the enclosing yb
 * element.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ConfigParser {
    /**
     * Set only at the end of parse, copied from parsing, so it reads false while a parse runs and
     * after one that ends with parsing cleared.
     */
    private boolean parsed = false;
    // loop flag — false to abort early
    private boolean parsing;
    private String currentTag;
    /**
     * Names of the open elements, innermost last. After each end tag currentTag is reset to the
     * new top, so text that follows a child element is routed to its parent.
     */
    private Vector tagStack = new Vector();
    private boolean inSmileys;
    private boolean inStatuses;
    private boolean inThemes;
    private Badge currentSmiley;
    private WeightedChoice currentStatus;
    /**
     * Id of the enclosing yb element, copied onto each smiley, status and theme description;
     * cleared when yb closes.
     */
    private String currentId;
    public Hashtable themeColors;
    /**
     * Assigned the very table UiTheme holds in images, so url entries written here land directly
     * in UiTheme's images.
     */
    public Hashtable themeUrls;

    // [id, name, description]
    public String[] themeDescription;
    private String currentTheme;
    public String lastThemeId = null;
    private boolean inThemeDescription = false;
    private static ConfigParser instance;

    /**
     * Creates the shared parser on the first call; later calls return the same object, so its
     * tables and lastThemeId carry over between parses.
     */
    public static ConfigParser getInstance() {
        if (instance == null) {
            instance = new ConfigParser();
        }
        return instance;
    }

    public final boolean isParsed() {
        return parsed;
    }

    public final void parse(InputStream in) throws IOException, XmlPullParserException {
        KXmlParser reader = new KXmlParser();
        reader.setInput(in, null);
        parsed = false;
        parsing = true;
        // Event codes follow XmlPullParser: 0 start document, 1 end document, 2 start tag, 3 end
        // tag, 4 text. The loop stops at end of document or as soon as parsing is false.
        for (int ev = reader.getEventType(); ev != 1 && parsing; ev = reader.next()) {
            if (ev != 0 && ev != 1) {
                if (ev == 2) {
                    Hashtable attrs = null;
                    int count = reader.getAttributeCount();
                    if (count > 0) {
                        attrs = new Hashtable();
                        for (int i = 0; i < count; i++) {
                            // Attributes are stored by name, and a repeated name overwrites the
                            // earlier value; with no attributes the table stays null.
                            attrs.put(reader.getAttributeName(i), reader.getAttributeValue(i));
                        }
                    }
                    currentTag = reader.getName();
                    tagStack.addElement(currentTag);
                    if ("yb".equals(currentTag)) {
                        currentId = (String) attrs.get("id");
                    } else {
                        if ("smileys".equals(currentTag)) {
                            inSmileys = true;
                            // continue still runs reader.next(), and skipping the dispatch below
                            // means a section tag is never itself treated as an item.
                            continue;
                        }
                        if ("statuses".equals(currentTag)) {
                            inStatuses = true;
                            continue;
                        }
                        if ("themes".equals(currentTag)) {
                            // Records the id of the yb element holding the themes, and starts
                            // themeColors as a copy of MainController's themeMap so parsed colors
                            // are added on top of the existing ones.
                            lastThemeId = currentId;
                            copyThemeColors();
                            themeUrls = UiTheme.getInstance().images;
                            inThemes = true;
                            continue;
                        }
                    }
                    if (inSmileys) {
                        if ("smiley".equals(currentTag)) {
                            currentSmiley = new Badge();
                            currentSmiley.path = (String) attrs.get("img");
                            currentSmiley.tag = currentId;
                        }
                    } else if (inStatuses) {
                        if ("status".equals(currentTag)) {
                            currentStatus = new WeightedChoice();
                            currentStatus.hint = (String) attrs.get("img");
                            currentStatus.tag = currentId;
                        }
                    } else if (inThemes) {
                        if ("theme".equals(currentTag)) {
                            currentTheme = (String) attrs.get("id");
                        } else if ("themedesc".equals(currentTag)) {
                            inThemeDescription = true;
                            // A new three-slot array replaces any earlier description: slot 0 is
                            // the enclosing yb id, and slots 1 and 2 are filled from name and
                            // description text.
                            themeDescription = new String[3];
                            themeDescription[0] = currentId;
                        }
                    }
                } else if (ev == 3) {
                    // At an end tag currentTag still names the closing element, because it was
                    // reset to the stack top after each inner end tag.
                    if ("yb".equals(currentTag)) {
                        currentId = null;
                    } else if ("smileys".equals(currentTag)) {
                        inSmileys = false;
                    } else if ("statuses".equals(currentTag)) {
                        inStatuses = false;
                    } else if ("themes".equals(currentTag)) {
                        inThemes = false;
                    }
                    // Section flags are cleared first, so closing smileys, statuses or themes
                    // falls through these branches without touching an item.
                    if (inSmileys) {
                        if ("smiley".equals(currentTag)) {
                            // The smiley is loaded and registered only on its end tag, after its
                            // symbol, indexes and description text have been read.
                            currentSmiley.load();
                            InlineSpriteText.getInstance().addSprite(currentSmiley);
                            currentSmiley = null;
                        }
                    } else if (inStatuses) {
                        if ("status".equals(currentTag)) {
                            currentStatus.parseSpec();
                            AvatarSet.getInstance().addStatus(currentStatus);
                            currentStatus = null;
                        }
                    } else if (inThemes && "themedesc".equals(currentTag)) {
                        inThemeDescription = false;
                    }
                    tagStack.removeElementAt(tagStack.size() - 1);
                    // When the outermost element closes the stack is empty, and currentTag keeps
                    // that element's name.
                    if (tagStack.size() > 0) {
                        currentTag = (String) tagStack.elementAt(tagStack.size() - 1);
                    }
                } else if (ev == 4) {
                    String txt = reader.getText();
                    // Whitespace-only text is skipped; text that is kept is stored untrimmed.
                    if (!txt.trim().equals("\n") && txt.trim().length() != 0) {
                        if (inSmileys) {
                            if ("symbol".equals(currentTag)) {
                                currentSmiley.label = txt;
                            } else if ("indexes".equals(currentTag)) {
                                currentSmiley.group = txt;
                            } else if ("description".equals(currentTag)) {
                                currentSmiley.name = txt;
                            }
                        } else if (inStatuses) {
                            if ("keyword".equals(currentTag)) {
                                currentStatus.label = txt;
                            } else if ("indexes".equals(currentTag)) {
                                currentStatus.spec = txt;
                            } else if ("description".equals(currentTag)) {
                                currentStatus.prefix = txt;
                            }
                        } else if (inThemes) {
                            if (inThemeDescription) {
                                if (currentTag.equals("name")) {
                                    themeDescription[1] = txt;
                                } else if (currentTag.equals("description")) {
                                    themeDescription[2] = txt;
                                }
                            } else if ("color".equals(currentTag)) {
                                // The first character is dropped and the rest is read as
                                // hexadecimal, then stored as a decimal string under the current
                                // theme id; for example "#1A" is stored as "26".
                                String hex = txt.substring(1);
                                themeColors.put(currentTheme, String.valueOf(Integer.parseInt(hex, 16)));
                            } else if ("url".equals(currentTag)) {
                                themeUrls.put(currentTheme, txt);
                            }
                        }
                    }
                }
            }
        }
        parsed = parsing;
    }

    /**
     * Builds a new table on each call, so colors from an earlier parse that are not in themeMap
     * are dropped; the values are the same objects themeMap holds.
     */
    private void copyThemeColors() {
        themeColors = new Hashtable();
        Enumeration keys = MainController.getInstance().themeMap.keys();
        while (keys.hasMoreElements()) {
            String k = (String) keys.nextElement();
            themeColors.put(k, MainController.getInstance().themeMap.get(k));
        }
    }
}
