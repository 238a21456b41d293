import java.util.Vector;

/**
 * Path of a browser: a stack of folder names below the roots list.
 * An empty stack is the roots list itself.
 */
public final class BrowseModel {

    private final Vector folders = new Vector();

    public BrowseModel() {
    }

    /**
     * Copy of another model; null gives the roots list.
     */
    public BrowseModel(BrowseModel other) {
        if (other != null) {
            for (int i = 0; i < other.folders.size(); i++) {
                folders.addElement(other.folders.elementAt(i));
            }
        }
    }

    /**
     * Enters a folder (a root such as "c/" or "E:/" at the roots list).
     */
    public final void enter(String name) {
        folders.addElement(trimSlash(name));
    }

    /**
     * Leaves the current folder.
     * @return false when already at the roots list
     */
    public final boolean goUp() {
        if (folders.isEmpty()) {
            return false;
        }
        folders.removeElementAt(folders.size() - 1);
        return true;
    }

    /**
     * Sets the whole path: null or "" goes to the roots list; "file:///c/dir/" or "c/dir" enter each folder.
     */
    public final void setPath(String path) {
        folders.removeAllElements();
        if (path == null) {
            return;
        }
        if (path.startsWith("file:///")) {
            path = path.substring(8);
        }
        int start = 0;
        while (start < path.length()) {
            int end = path.indexOf('/', start);
            if (end < 0) {
                end = path.length();
            }
            if (end > start) {
                folders.addElement(path.substring(start, end));
            }
            start = end + 1;
        }
    }

    public final boolean isRoot() {
        return folders.isEmpty();
    }

    /**
     * @return name of the current folder, null at the roots list
     */
    public final String getCurrentName() {
        return folders.isEmpty() ? null : (String) folders.lastElement();
    }

    /**
     * @return URL of the current folder: "file:///" + each folder + "/", "file:///" at the roots list
     */
    public final String getPath() {
        StringBuffer sb = new StringBuffer("file:///");
        for (int i = 0; i < folders.size(); i++) {
            sb.append((String) folders.elementAt(i)).append('/');
        }
        return sb.toString();
    }

    public final String toString() {
        return getPath();
    }

    public final boolean equals(Object o) {
        return (o instanceof BrowseModel) && ((BrowseModel) o).getPath().equals(getPath());
    }

    public final int hashCode() {
        return getPath().hashCode();
    }

    /**
     * @return the name without its trailing "/"
     */
    public static final String trimSlash(String name) {
        return (name != null) && name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }
}
