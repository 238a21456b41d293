import java.io.InputStream;

/**
 * A singleton implementation for loading and data tracking of language pack.
 */
public final class LanguageManager {

    /**
     * The id, according to the parameter of loadLanguage() call.
     */
    private String languageId;

    /**
     * Index of the language file in LanguageRegistry, or -1 before a language is loaded.
     */
    private int languageIndex = -1;
    private Localizer table;

    private static LanguageManager instance = null;

    /**
     * @return the saved language ID, or null if it was saved with a language registry of a different size.
     */
    public static final String getSavedLanguage() {
        // A saved ID is used only while the registry has the size stored with it; any other size
        // yields null.
        if (Config.getInt("language_rel") != LanguageRegistry.getInstance().size()) {
            return null;
        }
        return Config.getString("language_id");
    }

    /**
     * Saves the language ID together with the current language registry size.
     * 
     * @return true if both values were stored.
     */
    public static final boolean saveLanguage(String assignedId) {
        // The size is stored first; if that fails, the ID is not written, and a failed ID write
        // leaves the new size stored.
        return Config.putInt("language_rel", LanguageRegistry.getInstance().size())
                && Config.putString("language_id", assignedId);
    }

    public static final synchronized LanguageManager getInstance() {
        if (instance == null) {
            instance = new LanguageManager();
        }
        return instance;
    }

    public final synchronized String getLanguageId() {
        return languageId;
    }

    public final synchronized int getLanguageIndex() {
        return languageIndex;
    }

    // ********************************************************************************************************************
    // * DATA ACCESS METHODS *
    // ********************************************************************************************************************

    /**
     * @param category group of the string in the language pack.
     * @param index key of the string in the group.
     * @return relevant String instance.
     */
    public final synchronized String getString(String category, String index) {
        // Until loadLanguage() succeeds, table is null and this throws; an entry that is an array
        // fails the cast.
        return (String) table.getString(category, index);
    }

    public final synchronized String[] getStringArray(String category, String index) {
        // An entry holding a single string fails this cast.
        return (String[]) table.getString(category, index);
    }

    // ********************************************************************************************************************
    // * INIT METHODS *
    // ********************************************************************************************************************

    /**
     * Loads the language pack with the passed ID and makes it the current one.
     * 
     * @param langId ID of the language to load.
     * @see LanguageRegistry#indexOfLanguage(String)
     */
    public final void loadLanguage(String langId) throws Exception {
        final int index;

        if ((index = LanguageRegistry.getInstance().indexOfLanguage(langId)) == -1) {
            throw new Exception("Can't find \"" + langId + "\" language ID.");
        }
        // Parsing runs outside the lock, so readers keep using the previous table meanwhile.
        final InputStream is = getClass().getResourceAsStream(LanguageRegistry.getInstance().getFilePath(index));

        final Localizer localizer = new Localizer();

        try {
            localizer.parse(is, null);
        } finally {
            AppUtils.closeQuietly(is);
        }

        // IDs are compared ignoring case; on a mismatch or parse failure the current language
        // stays unchanged.
        if (!langId.equalsIgnoreCase(localizer.getLanguage().getId())) {
            throw new Exception("Language ID doesn't match: " + "requested \"" + langId + "\", found \""
                    + localizer.getLanguage().getId() + "\".");
        }

        // All three fields change together under the lock, so no reader sees the new table with
        // the old ID or index.
        synchronized (this) {
            table = localizer;
            languageId = langId;
            languageIndex = index;
        }
    }

    private LanguageManager() {}

}
