/*
 * Keeps the MIDlet and the last shown screen in static fields, so getDisplay() and every show
 * relies on setMidlet() having run first. pushAndShow() stacks the current screen before showing a
 * new one, and back() pops the newest stacked screen and shows it again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Static access to the MIDlet and its display, with a stack of the
 * screens left by pushAndShow() that back() returns to.
 */
public final class ScreenNavigator {

    private static MIDlet midlet;
    private static Displayable current;
    private static final Vector stack = new Vector();

    public static final void setMidlet(MIDlet m) {
        midlet = m;
    }

    public static final MIDlet getMidlet() {
        return midlet;
    }

    public static final Display getDisplay() {
        return Display.getDisplay(midlet);
    }

    public static final synchronized Displayable getCurrent() {
        return current;
    }

    public static final synchronized void show(Displayable screen) {
        // An Alert is displayed without becoming current, so a later pushAndShow() stacks the
        // screen under it rather than the Alert.
        if (!(screen instanceof javax.microedition.lcdui.Alert)) {
            current = screen;
        }
        getDisplay().setCurrent(screen);
    }

    public static final synchronized void pushAndShow(Displayable screen) {
        if (current != null) {
            stack.addElement(current);
        }
        show(screen);
    }

    public static final synchronized void back() {
        // With an empty stack nothing changes and the current screen stays shown.
        if (!stack.isEmpty()) {
            Displayable previous = (Displayable) stack.lastElement();
            stack.removeElementAt(stack.size() - 1);
            show(previous);
        }
    }

    public static final void destroy() {
        midlet.notifyDestroyed();
    }
}
