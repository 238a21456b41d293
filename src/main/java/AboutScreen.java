import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The about screen: application name, version and vendor. Shown as a splash while the saved
 * language loads (no language strings are read), or interactively from the menu, where a key
 * or a tap returns to the previous screen.
 */
public final class AboutScreen extends PointerCanvas {

    private final boolean interactive;
    private final Image icon;
    private boolean pressed;

    public AboutScreen(boolean interactive) {
        super();
        this.interactive = interactive;
        this.icon = AppUtils.loadImage("/icon.png");
        setFullScreenMode(true);
    }

    /**
     * Shows this screen.
     */
    public final void enter() {
        ScreenNavigator.pushAndShow(this);
    }

    /**
     * Closes this screen.
     * 
     * @param restore true to show the previous screen again, false if another screen has already been shown.
     */
    public final void exit(boolean restore) {
        if (restore) {
            ScreenNavigator.back();
        }
    }

    protected final void paint(Graphics g) {
        final MIDlet midlet = ScreenNavigator.getMidlet();
        final int w = getWidth();
        final int lineHeight = Fonts.getHeight(0);
        int y = getHeight() / 3;

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, getHeight());
        if (icon != null) {
            g.drawImage(icon, w >> 1, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
        g.setColor(0x000000);
        Fonts.setFont(g, 1);
        y += 4;
        g.drawString("BlueFTP", w >> 1, y, Graphics.HCENTER | Graphics.TOP);
        y += Fonts.getHeight(1) + 2;
        Fonts.setFont(g, 0);
        g.drawString("Version " + midlet.getAppProperty("MIDlet-Version"), w >> 1, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;
        g.drawString("\u00a9 " + midlet.getAppProperty("MIDlet-Vendor"), w >> 1, y, Graphics.HCENTER | Graphics.TOP);

        if (interactive) {
            drawAcceptButton(g);
        }
    }

    protected final boolean handleCommand(KeyInfo code, int event) {
        return interactive && release(event);
    }

    protected final boolean handlePointer(int x, int y, int event) {
        return interactive && release(event);
    }

    /**
     * Closes the screen on a release that follows a press on this screen.
     */
    private final boolean release(int event) {
        if (event == 1) {
            pressed = true;
        } else if ((event == 3) && pressed) {
            exit(true);
        }
        return true;
    }
}
