/**
 * Header of a language pack: its display name, its language ID and its country IDs.
 */
public final class Language {

    private final String name;
    private final String lid;
    private final String cid;

    public Language(String name, String lid, String cid) {
        this.name = name;
        this.lid = lid;
        this.cid = cid;
    }

    public final String getName() {
        return name;
    }

    /**
     * @return the language ID (the lid attribute).
     */
    public final String getId() {
        return lid;
    }

    /**
     * @return the language code, the same as the language ID.
     */
    public final String getCode() {
        return lid;
    }
}
