/**
 * Holds one pending operation on a set of items taken from a source folder, in a lazily created
 * process-wide instance; code 256 marks the operation as a cut. set stores a new BrowseModel built
 * from the given folder and a fresh array holding the same item references, and reset clears
 * everything. Every read and write of the state is synchronized on the instance.
 */
public class PendingCommand {
    private static PendingCommand instance = null;
    private int type;
    private int code;
    private BrowseModel sourceFolder;
    private Object[] items;

    public static final synchronized PendingCommand getInstance() {
        if (instance == null) {
            instance = new PendingCommand();
        }
        return instance;
    }

    public final synchronized boolean isEmpty() {
        // set never stores a null array, so the holder is empty only before the first successful
        // set or after reset.
        return this.items == null;
    }

    public final synchronized void reset() {
        this.code = 0;
        this.sourceFolder = null;
        this.items = null;
        this.type = 0;
    }

    public final synchronized int getCode() {
        return this.code;
    }

    public final boolean isCut() {
        return getCode() == 256;
    }

    /**
     * The range is inclusive at both ends, 256 to 512.
     */
    public static final boolean isInRange(int code) {
        return code >= 256 && code <= 512;
    }

    public final synchronized BrowseModel getSourceFolder() {
        return this.sourceFolder;
    }

    public final synchronized Object[] getItems() {
        return this.items;
    }

    public final synchronized int getType() {
        return this.type;
    }

    public final synchronized boolean set(int type, int code, BrowseModel sourceFolder, Object[] items) {
        // Rejected input returns false and leaves the stored operation unchanged.
        if (!isInRange(code) || sourceFolder == null || items == null || items.length <= 0) {
            return false;
        }

        this.type = type;
        this.code = code;
        this.sourceFolder = new BrowseModel(sourceFolder);
        this.items = new Object[items.length];

        for (int i = 0; i < items.length; i++) {
            this.items[i] = items[i];
        }

        return true;
    }

    private PendingCommand() {
    }
}
