/**
 * Command sink for the application screens. Receives an action code
 * together with a result value and optional extra data.
 */
public interface ActionHandler {

    /**
     * FileBrowser reads these as command code, dialog result and entered text.
     */
    void handleCommand(int action, int source, Object extra);
}
