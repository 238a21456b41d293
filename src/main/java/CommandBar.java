// SKELETON: API fixed for all callers; behaviour to be filled in (ui helper).
/**
 * The page's soft-key menu: a popup list of SelectableItems (null = separator)
 * drawn over its page, opened and closed by the left soft key, with a "fast"
 * item on the right soft key.
 */
public class CommandBar extends ScrollBarWidget {

    protected final ListBase owner;

    public CommandBar(ListBase owner) {
        super(owner.getCanvas(), false, true);
        this.owner = owner;
    }

    public static void setMode(int mode) {
    }

    public boolean isOpen() { return false; }

    /** Opens the menu, after refreshItems(). */
    public void open() { }

    public void close() { }

    /** Whether the left soft key opens the menu. */
    public boolean hasSoftLeft() { return true; }

    public boolean hasSoftRight() { return false; }

    public void runSoftRight() { }

    public String getRightLabel() { return null; }

    /** Starts a batch of add() calls; keeps the items already there. */
    public void beginUpdate() { }

    /** Adds an item; null adds a separator. */
    public void add(SelectableItem item) { }

    public void endUpdate() { }

    /** Sets the fast item run by the right soft key, shown with the label. */
    public void setItem(String label, SelectableItem item) { }

    /** Hook run by open(): subclasses refresh which items are enabled. */
    protected void refreshItems() { }

    public boolean handleKey(KeyInfo key, int action) { return false; }

    public boolean handlePointer(int x, int y, int action) { return false; }

    protected int getX() { return 0; }

    protected int getY() { return 0; }

    protected int getWidth2() { return 0; }

    protected int getHeight2() { return 0; }
}
