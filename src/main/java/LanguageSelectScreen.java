import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Lists the languages of the LanguageRegistry with their flags. A choice loads the language,
 * saves it and passes its ID to the handler.
 * <p/>In the initial mode no language is loaded yet, so no language strings are read; otherwise
 * the previous screen is shown again after the handler.
 */
public final class LanguageSelectScreen extends List implements CommandListener {

    private final boolean initial;
    private final ActionHandler handler;
    private final int command;

    public LanguageSelectScreen(boolean initial, ActionHandler handler, int command) {
        // In the initial mode no language strings are loaded yet, so the title is a fixed literal.
        super(initial ? "Language" : LanguageManager.getInstance().getString("gff", "menu_lang"), List.IMPLICIT);
        this.initial = initial;
        this.handler = handler;
        this.command = command;

        final LanguageRegistry registry = LanguageRegistry.getInstance();
        for (int i = 0; i < registry.size(); i++) {
            Image flag = AppUtils.loadImage(registry.getFlagPath(i));
            append(registry.getBundleName(i), flag);
        }

        // The initial mode takes the index from the registry, because LanguageManager has no
        // language yet; an invalid index keeps the list's default selection.
        int index = initial ? registry.getCurrentIndex() : LanguageManager.getInstance().getLanguageIndex();
        if (registry.isValidIndex(index)) {
            setSelectedIndex(index, true);
        }
        setCommandListener(this);
    }

    public final void show() {
        if (initial) {
            // The initial screen is not pushed, so there is nothing to go back to; otherwise the
            // previous screen is pushed so that back() can return to it.
            ScreenNavigator.show(this);
        } else {
            ScreenNavigator.pushAndShow(this);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c != List.SELECT_COMMAND) {
            return;
        }
        final String code = LanguageRegistry.getInstance().getLanguageCode(getSelectedIndex());
        try {
            LanguageManager.getInstance().loadLanguage(code);
        } catch (Exception err) {
            Alert alert = new Alert("Error", "Can't load language:\n" + err.getMessage(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            // After the alert is dismissed the list is shown again; nothing is saved and the
            // handler is not called.
            ScreenNavigator.getDisplay().setCurrent(alert, this);
            return;
        }
        // Saved only after the load succeeded, so a failing language is never stored.
        LanguageManager.saveLanguage(code);

        handler.handleCommand(command, 0, code);
        if (!initial) {
            ScreenNavigator.back();
        }
    }
}
