package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML pull parser over kXML2. Events: 0 START_DOCUMENT, 1 END_DOCUMENT, 2 START_TAG, 3 END_TAG,
 * 4 TEXT. Parser failures are reported as PositionException.
 */
public final class ParseSource {
    private KXmlParser parser = new KXmlParser();

    public final void setInput(InputStream in, String encoding) throws PositionException {
        try {
            this.parser.setInput(in, encoding);
        } catch (XmlPullParserException e) {
            throw new PositionException(null, this, e);
        }
    }

    public final int getEventType() throws PositionException {
        try {
            return this.parser.getEventType();
        } catch (XmlPullParserException e) {
            throw new PositionException(null, this, e);
        }
    }

    // Comments, processing instructions and the doctype are skipped; text, entities and CDATA
    // come as one TEXT event.
    public final int next() throws IOException, PositionException {
        try {
            return this.parser.next();
        } catch (XmlPullParserException e) {
            throw new PositionException(null, this, e);
        }
    }

    public final int getAttributeCount() {
        return this.parser.getAttributeCount();
    }

    public final String getAttributeName(int i) {
        return this.parser.getAttributeName(i);
    }

    public final String getAttributeValue(int i) {
        return this.parser.getAttributeValue(i);
    }

    public final String getTagName() {
        return this.parser.getName();
    }

    public final String getText() {
        return this.parser.getText();
    }

    public final String getPosition() {
        return this.parser.getLineNumber() + ":" + this.parser.getColumnNumber();
    }
}
