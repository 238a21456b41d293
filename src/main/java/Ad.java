/**
 * One AD of an AD server response.
 */
public final class Ad {

    private final long impressionId;
    private final String imageUrl;
    private final String text;

    public Ad(long impressionId, String imageUrl, String text) {
        this.impressionId = impressionId;
        this.imageUrl = imageUrl;
        this.text = text;
    }

    public final long getImpressionId() {
        return impressionId;
    }

    /**
     * @return the ID reported when the AD is clicked: the impression ID.
     */
    public final long getClickId() {
        return impressionId;
    }

    /**
     * @return the banner image URL, or an empty string for a text AD.
     */
    public final String getImageUrl() {
        return imageUrl;
    }

    public final String getText() {
        return text;
    }
}
