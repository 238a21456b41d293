/**
 * Entry of a local folder listing: a file, or a folder whose raw name ends with "/".
 */
public final class FileEntry {

    private final String name;
    private final boolean directory;

    /**
     * Creates an entry from a name as listed by the file system.
     * @param rawName file name, or folder name with a trailing "/"
     */
    public FileEntry(String rawName) {
        this(BrowseModel.trimSlash(rawName), (rawName != null) && rawName.endsWith("/"));
    }

    /**
     * Creates an entry from a display name.
     * @param name file or folder name without a trailing "/"
     * @param dir true = folder
     */
    public FileEntry(String name, boolean dir) {
        this.name = name;
        this.directory = dir;
    }

    /**
     * @return name to append to a folder URL, with a trailing "/" for folders
     */
    public final String getPath() {
        return directory ? name + "/" : name;
    }

    public final boolean isDirectory() {
        return directory;
    }

    public final boolean isFile() {
        return !directory;
    }

    /**
     * @return display name, without a trailing "/"
     */
    public final String toString() {
        return name;
    }
}
