/*
 * Reads a widget's XML descriptor with the kXML pull parser and fills one WidgetInfo with its
 * name, description, author, version text and icon path. Each time a widget element ends, the info
 * is handed to MainController. A stack of open element names lets each text node be credited to
 * the innermost open element. getInstance keeps one shared loader, and resetInstance drops it so
 * that the next call builds a fresh one.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class WidgetLoader
{
    private boolean running;
    private String currentTag;
    private String widgetId;
    private Vector tagStack;
    /**
     * Created once per loader, so a value missing from a later descriptor keeps whatever an
     * earlier load set.
     */
    private WidgetInfo info;
    private static WidgetLoader instance;
    
    public WidgetLoader() {
        this.tagStack = new Vector();
        this.info = new WidgetInfo();
    }
    
    public static WidgetLoader getInstance() {
        if (WidgetLoader.instance == null) {
            WidgetLoader.instance = new WidgetLoader();
        }
        return WidgetLoader.instance;
    }
    
    public final void load(final byte[] data, final String widgetId) throws IOException, XmlPullParserException {
        final KXmlParser parseSource = new KXmlParser();
        // A null encoding lets the parser detect the document's encoding itself.
        parseSource.setInput(new ByteArrayInputStream(data), null);
        this.widgetId = widgetId;
        this.info.id = widgetId;
        this.parse(parseSource);
    }
    
    private void parse(final XmlPullParser parseSource) throws IOException, XmlPullParserException {
        this.running = true;
        // The event codes are the XmlPullParser constants: 1 ends the document, 2 starts a tag, 3
        // ends a tag and 4 is text.
        for (int event = parseSource.getEventType(); event != 1 && this.running; event = parseSource.next()) {
            if (event == 2) {
                Hashtable hashtable = null;
                final int attributeCount = parseSource.getAttributeCount();
                if (attributeCount > 0) {
                    hashtable = new Hashtable();
                    for (int i = 0; i < attributeCount; ++i) {
                        hashtable.put(parseSource.getAttributeName(i), parseSource.getAttributeValue(i));
                    }
                }
                this.currentTag = parseSource.getName();
                this.tagStack.addElement(this.currentTag);
            }
            else if (event == 3) {
                // At an end tag, currentTag still names the closing element, so the info is handed
                // on exactly when widget closes. Popping then restores the parent as currentTag;
                // after the outermost end tag it keeps that last name.
                if (this.currentTag.equals("widget")) {
                    MainController.getInstance().setWidgetValue(this.info, this.widgetId);
                }
                this.tagStack.removeElementAt(this.tagStack.size() - 1);
                if (this.tagStack.size() <= 0) {
                    continue;
                }
                this.currentTag = (String) this.tagStack.elementAt(this.tagStack.size() - 1);
            }
            else if (event == 4) {
                final String text = parseSource.getText();
                // Text that is only whitespace between tags is skipped. Text inside any element
                // not matched below is ignored.
                if (text.trim().equals("\n") || text.trim().length() == 0) {
                    continue;
                }
                if (this.currentTag.equals("name")) {
                    this.info.name = text;
                }
                else if (this.currentTag.equals("description")) {
                    this.info.caption = text;
                }
                else if (this.currentTag.equals("author")) {
                    this.info.author = text;
                }
                else if (this.currentTag.equals("version")) {
                    this.info.version = new StringBuffer().append("Version: ").append(text).toString();
                }
                else {
                    if (!this.currentTag.equals("icon")) {
                        continue;
                    }
                    // The icon name becomes a path under the widget's id. Example: id clock and
                    // text icon.png give widgets/clock/icon.png.
                    this.info.iconName = new StringBuffer().append("widgets/").append(this.widgetId).append("/").append(text).toString();
                }
            }
        }
    }
    
    public static void resetInstance() {
        WidgetLoader.instance = null;
    }
}
