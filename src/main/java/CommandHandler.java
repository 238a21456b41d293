/**
 * Receives the click link and the first AD of an AD response.
 */
public interface CommandHandler {

    /**
     * Only one AD reaches the handler, however many the response holds.
     */
    void handle(String link, Ad ad);

}
