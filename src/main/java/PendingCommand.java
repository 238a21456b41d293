public class PendingCommand {
    private static PendingCommand instance = null;
    private int type;
    private int code;
    private BrowseModel target;
    private Object[] args;

    public static final synchronized PendingCommand getInstance() {
        if (instance == null) {
            instance = new PendingCommand();
        }
        return instance;
    }

    public final synchronized boolean isEmpty() {
        return this.args == null;
    }

    public final synchronized void reset() {
        this.code = 0;
        this.target = null;
        this.args = null;
        this.type = 0;
    }

    public final synchronized int getCode() {
        return this.code;
    }

    public final boolean isOverflow() {
        return getCode() == 256;
    }

    public static final boolean isInRange(int code) {
        return code >= 256 && code <= 512;
    }

    public final synchronized BrowseModel getTarget() {
        return this.target;
    }

    public final synchronized Object[] getArgs() {
        return this.args;
    }

    public final synchronized int getType() {
        return this.type;
    }

    public final synchronized boolean set(int type, int code, BrowseModel target, Object[] args) {
        if (!isInRange(code) || target == null || args == null || args.length <= 0) {
            return false;
        }

        this.type = type;
        this.code = code;
        this.target = new BrowseModel(target);
        this.args = new Object[args.length];

        for (int i = 0; i < args.length; i++) {
            this.args[i] = args[i];
        }

        return true;
    }

    private PendingCommand() {
    }
}
