/**
 * Handles an event identified by a string ID.
 */
public interface CommandHandler {

    void handle(String eventId, Ad destinationObject);

}
