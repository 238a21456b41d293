/*
 * Reads localization XML through kXML. The root language element needs name, lid and cid
 * attributes, and its children are packets holding keyed entries. parse fills bundles, which maps
 * a lower-cased packet name to a Hashtable from lower-cased key to a String, or to a String[] for
 * entries marked type="array" with value children. load reads only the root attributes and returns
 * null on any error, while parse lets exceptions propagate. getString looks up the packet first,
 * then the key.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class Localizer {

	private Language language;
	/**
	 * A repeated packet name replaces the earlier bundle, and a repeated key replaces the earlier
	 * value.
	 */
	private Hashtable bundles = new Hashtable();

	public final Language getLanguage() { return this.language; }

	/**
	 * Returns Object because an entry may be a String or a String[]. An unknown packet or key
	 * gives null.
	 */
	public final Object getString(String packet, String key) {
		Hashtable bundle = (Hashtable)bundles.get(packet);
		return bundle != null ? bundle.get(key) : null;
	}

	public static final Language load(
								InputStream src,
								String encoding) {
		Language language = null;

		try {
			KXmlParser reader = new KXmlParser();
			reader.setInput(src, encoding);
			reader.nextTag();
			language = readLanguage(reader);
		}
		catch(Exception e) {}

		return language;
	}

	public final void parse(
						InputStream src,
						String encoding) throws Exception {
		KXmlParser reader = new KXmlParser();
		reader.setInput(src, encoding);
		reader.nextTag();

		this.language = readLanguage(reader);
		// nextTag skips whitespace; the loop ends at the closing language tag.
		while(reader.nextTag() != XmlPullParser.END_TAG) {
			reader.require(XmlPullParser.START_TAG, null, null);
			String packet = reader.getName().toLowerCase();

			Hashtable bundle = new Hashtable();
			bundles.put(packet, bundle);

			while(reader.nextTag() != XmlPullParser.END_TAG) {
				reader.require(XmlPullParser.START_TAG, null, null);

				String key = reader.getName().toLowerCase();
				int attrCount = reader.getAttributeCount();
				boolean arrayValue = false;
				// Only the first attribute named type is examined, and any value other than
				// "array" means plain text.
				if(attrCount > 0) {
					for(int i = 0; i < attrCount; i++) {
						String attrName = reader.getAttributeName(i);
						if("type".equalsIgnoreCase(attrName)) {
							if("array".equalsIgnoreCase(
										reader.getAttributeValue(i).trim()))
								arrayValue = true;
							break;
						}
					}
				}
				// nextText leaves the parser on the entry's end tag, which is checked below.
				if(!arrayValue) bundle.put(key, reader.nextText());

				if(arrayValue) {
					Vector items = new Vector();
					// Example: buttons type="array" with values OK and Cancel is stored as {"OK",
					// "Cancel"}. Every child must be a value element.
					while(reader.nextTag() != XmlPullParser.END_TAG) {
						reader.require(XmlPullParser.START_TAG, null, "value");
						items.addElement(reader.nextText());
						reader.require(XmlPullParser.END_TAG, null, "value");
					}
					int count = items.size();
					String[] value = new String[count];
					for(int i = 0; i < count; i++) {
						value[i] = (String)items.elementAt(i);
					}
					bundle.put(key, value);
				}

				reader.require(XmlPullParser.END_TAG, null, key);
			}

			reader.require(XmlPullParser.END_TAG, null, packet);
		}

		reader.require(XmlPullParser.END_TAG, null, "language");
	}

	private static final Language readLanguage(KXmlParser reader) throws Exception {
		reader.require(XmlPullParser.START_TAG, null, "language");

		// Fewer than three attributes fails before any names are checked.
		if(reader.getAttributeCount() < 3)
			throw new Exception("Wrong attributes count: required at least "
								+ Integer.toString(3)
								+ ", found "
								+ Integer.toString(reader.getAttributeCount()) + ".");
		String name = null;
		String lid = null;
		String cid = null;
		// Names match case-insensitively and values are trimmed. Unknown attributes are ignored,
		// and a later duplicate overrides an earlier one.
		for(int i = 0; i < reader.getAttributeCount(); i++) {
			String attr = reader.getAttributeName(i);
			String value = reader.getAttributeValue(i).trim();
			if("name".equalsIgnoreCase(attr)) name = value;
			else if("lid".equalsIgnoreCase(attr)) lid = value;
			else if("cid".equalsIgnoreCase(attr)) cid = value;
		}

		if(name == null || name.length() <= 0)
			throw new Exception("Language name attribute is missing or empty.");
		if(lid == null || lid.length() <= 0)
			throw new Exception("Language ID attribute is missing or empty.");
		if(cid == null || cid.length() <= 0)
			throw new Exception("Language countries attribute is missing or empty.");

		return new Language(name, lid, cid);
	}
}
