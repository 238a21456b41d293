/*
 * Shows a text entry screen and reports the outcome to a handler. show builds the box, remembers
 * whichever screen was current and displays the box. commandAction returns to that screen, then
 * calls handleCommand with the caller's request code, 1 for OK or 64 for cancel, and the entered
 * text.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// InputBox -- TextBox for text input with localized OK/KO commands;
// returns to the previous screen and reports the result to the handler.
public final class InputBox 
	extends TextBox 
	implements CommandListener
	{

	private Displayable previous;

	private Command okCommand;

	private Command koCommand;
	private ActionHandler listener;
	private int requestCode;


	final public static void show(String title, String initialInputValue, ActionHandler h, int code) {
		InputBox inputBox = new InputBox(title, initialInputValue, h, code);
		inputBox.previous = ScreenNavigator.getCurrent();
		ScreenNavigator.show(inputBox);
	}

	final public void commandAction(Command c, Displayable d) {
		if ((c == okCommand) || (c == koCommand)) {
			// Other commands are ignored; the previous screen is requested before the handler
			// runs.
			ScreenNavigator.show(previous);
			if (listener != null) {
				listener.handleCommand(requestCode, c == okCommand ? 1 : 64, getString());
			}
		}
	}

	protected InputBox(String title, String initialInputValue, ActionHandler h, int code) {
		// Input is capped at 256 characters of any kind; an initial value longer than that makes
		// the TextBox constructor throw IllegalArgumentException.
		super(title, initialInputValue, 256, TextField.ANY);
		requestCode = code;
		listener = h;
		
		okCommand= new Command(LanguageManager.getInstance().getString("uib", "ok_button"), Command.OK, 0);
		koCommand = new Command(LanguageManager.getInstance().getString("uib", "ko_button"), Command.CANCEL, 1);

		addCommand(okCommand);
		addCommand(koCommand);
		setCommandListener(this);
	}
}
