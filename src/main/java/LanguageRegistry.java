/*
 * Builds the list of available UI languages once, from /lang/__list.xml. Each language element
 * names a bundle file and a flag image, and the bundle is loaded through Localizer. Only entries
 * whose bundle loads are kept, so index i refers to the same language in fileNames, flagNames and
 * bundles. The static helpers split the microedition.locale property into letter-only parts, and
 * the language part is matched case-insensitively against bundle codes to find an index.
 * getInstance returns null until initialize has succeeded.
 */
import java.io.InputStream;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class LanguageRegistry {
    private static LanguageRegistry instance = null;
    private final String[] fileNames;
    private final String[] flagNames;
    private final Language[] bundles;

    /**
     * Later calls do nothing. If construction throws, the exception propagates and instance stays
     * null, so a later call tries again.
     */
    public static final synchronized void initialize() throws Exception {
        if (instance == null) {
            instance = new LanguageRegistry();
        }
    }

    public static final synchronized LanguageRegistry getInstance() {
        return instance;
    }

    public static final String getLocaleProperty() {
        String locale = System.getProperty("microedition.locale");
        if (locale != null) {
            locale = locale.trim();
        }
        return locale;
    }

    /**
     * For example, "en-US" gives "en"; the result is null when the property is not set.
     */
    public static final String getLanguageCode() {
        String[] parts = getLocaleParts();
        return parts != null ? parts[0] : null;
    }

    public static final String[] getLocaleParts() {
        return splitLocale(getLocaleProperty());
    }

    /**
     * Returns -1 when no loaded bundle has the device's language code.
     */
    public final int getCurrentIndex() {
        return indexOfLanguage(getLanguageCode());
    }

    public final int size() {
        return fileNames.length;
    }

    public final boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public final int indexOfLanguage(String languageCode) {
        if (languageCode != null) {
            for (int i = 0; i < size(); i++) {
                // If two bundles share a code, the first one in list order wins.
                if (languageCode.equalsIgnoreCase(bundles[i].getCode())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final boolean contains(String languageCode) {
        return indexOfLanguage(languageCode) != -1;
    }

    public final String getBundleName(int index) {
        return isValidIndex(index) ? bundles[index].getName() : null;
    }

    public final String getLanguageCode(int index) {
        return isValidIndex(index) ? bundles[index].getCode() : null;
    }

    public final String getFilePath(int index) {
        return isValidIndex(index) ? new StringBuffer().append("/lang/").append(fileNames[index]).toString() : null;
    }

    public final String getFlagPath(int index) {
        return isValidIndex(index) ? new StringBuffer().append("/lang/").append(flagNames[index]).toString() : null;
    }

    private LanguageRegistry() throws Exception {
        Vector fileVector = new Vector();
        Vector flagVector = new Vector();
        Vector bundleVector = new Vector();

        InputStream xmlStream = getClass().getResourceAsStream("/lang/__list.xml");
        try {
            KXmlParser parser = new KXmlParser();
            parser.setInput(xmlStream, null);
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "languages");

            // The list loop ends when next() reaches the closing languages tag. Each language
            // element must be empty, because its start tag has to be followed directly by its end
            // tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                parser.require(XmlPullParser.START_TAG, null, "language");
                // Elements with fewer than two attributes are rejected before any names are
                // checked; attributes other than file and flag are ignored.
                if (parser.getAttributeCount() < 2) {
                    throw new Exception(new StringBuffer().append("Wrong attributes count: required at least ")
                            .append(Integer.toString(2)).append(", found ")
                            .append(Integer.toString(parser.getAttributeCount())).append(".").toString());
                }

                int fileIndex = 0;
                int flagIndex = 0;

                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    String attrName = parser.getAttributeName(i);
                    // Attribute names are compared case-insensitively, and values are trimmed
                    // before they are stored.
                    if (attrName.equalsIgnoreCase("file")) {
                        fileVector.addElement(parser.getAttributeValue(i).trim());
                        fileIndex = 1;
                    } else if (attrName.equalsIgnoreCase("flag")) {
                        flagVector.addElement(parser.getAttributeValue(i).trim());
                        flagIndex = 1;
                    }
                }

                if (fileIndex == 0) {
                    throw new Exception(new StringBuffer().append("FILE attribute not found at line ")
                            .append(Integer.toString(parser.getLineNumber())).toString());
                }

                if (flagIndex == 0) {
                    throw new Exception(new StringBuffer().append("FLAG attribute not found at line ")
                            .append(Integer.toString(parser.getLineNumber())).toString());
                }

                parser.next();
                parser.require(XmlPullParser.END_TAG, null, "language");
            }

            parser.require(XmlPullParser.END_TAG, null, "languages");
        } finally {
            AppUtils.closeQuietly(xmlStream);
        }

        // An empty file name or a failed load stores null in bundleVector. The slot is still kept,
        // so position i keeps matching fileVector and flagVector.
        int validCount = 0;
        for (int i = 0; i < fileVector.size(); i++) {
            String fileName = (String) fileVector.elementAt(i);
            if (fileName != null && fileName.length() > 0) {
                Language language = null;
                InputStream bundleStream = null;

                try {
                    bundleStream = getClass().getResourceAsStream(
                            new StringBuffer().append("/lang/").append(fileName).toString());
                    language = Localizer.load(bundleStream, null);
                } catch (Exception e) {
                } finally {
                    AppUtils.closeQuietly(bundleStream);
                }

                if (language != null) {
                    ++validCount;
                }

                bundleVector.addElement(language);
            } else {
                bundleVector.addElement(null);
            }
        }

        // The arrays are sized to the successful loads only. For example, with three entries where
        // the second fails, the first and third become indexes 0 and 1.
        fileNames = new String[validCount];
        flagNames = new String[validCount];
        bundles = new Language[validCount];

        int index = 0;
        for (int i = 0; i < fileVector.size(); i++) {
            Language language = (Language) bundleVector.elementAt(i);
            if (language != null) {
                fileNames[index] = (String) fileVector.elementAt(i);
                flagNames[index] = (String) flagVector.elementAt(i);
                bundles[index] = language;
                ++index;
            }
        }
    }

    /**
     * For example, "en-US" gives ["en", "US"]. Without a dash, both parts are the whole string, so
     * "de" gives ["de", "de"].
     */
    private static final String[] splitLocale(String locale) {
        if (locale == null) {
            return null;
        }

        String[] result = new String[2];

        int dashIndex = locale.indexOf('-');
        if (dashIndex != -1) {
            result[0] = locale.substring(0, dashIndex).trim();
            result[1] = locale.substring(dashIndex + 1).trim();
        } else {
            result[0] = locale;
            result[1] = locale;
        }

        result[0] = extractLetters(result[0]);
        result[1] = extractLetters(result[1]);

        return result;
    }

    // Returns the first run of letters in the input.
    private static final String extractLetters(String input) {
        if (input == null) {
            return null;
        }

        int length = input.length();
        if (length <= 0) {
            return "";
        }

        int start = 0;
        // Characters are skipped until the first one that is lower- or upper-case. If none is
        // found, the result is an empty string; for example, "_pt_BR" yields "pt".
        while (!Character.isLowerCase(input.charAt(start))) {
            if (!Character.isUpperCase(input.charAt(start))) {
                if (++start >= length) {
                    return "";
                }
            } else {
                break;
            }
        }

        String result = "";
        // Letters are collected until the first non-letter or the end of the input.
        while (Character.isLowerCase(input.charAt(start)) || Character.isUpperCase(input.charAt(start))) {
            result = new StringBuffer().append(result).append(input.charAt(start)).toString();
            if (++start >= length) {
                break;
            }
        }

        return result;
    }
}
