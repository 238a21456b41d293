import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The kXML2 pull parser, with the short names the AD client and the language registry use.
 * Event types: 2 is a start tag, 3 an end tag.
 */
public final class AdParser extends KXmlParser implements SourcePosition {

    public final void open(InputStream is, String encoding) throws XmlPullParserException {
        setInput(is, encoding);
    }

    public final void parse(InputStream is, String encoding) throws XmlPullParserException {
        setInput(is, encoding);
    }

    public final void expect(int type, String namespace, String name) throws Exception {
        require(type, namespace, name);
    }

    public final String readText() throws Exception {
        return nextText();
    }

    public final int attributeCount() {
        return getAttributeCount();
    }

    public final String attributeName(int index) {
        return getAttributeName(index);
    }

    public final String attributeValue(int index) {
        return getAttributeValue(index);
    }

    public final int lineNumber() {
        return getLineNumber();
    }
}
