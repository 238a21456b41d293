/**
 * Entry of a remote (OBEX folder-listing) folder: a file or a folder with the attributes the listing gave.
 */
public final class RemoteFileEntry {

    private final String name;
    private final boolean folder;
    private final long size;
    private final String type;
    private final BuildDate modified;
    private final AccessFlags permissions;

    /**
     * @param name object name
     * @param folder true = folder
     * @param size size in bytes, -1 if unknown
     * @param type type (MIME type), null if unknown
     * @param modified modification time, null if unknown
     * @param permissions user permissions, null if unknown
     */
    public RemoteFileEntry(String name, boolean folder, long size, String type, BuildDate modified, AccessFlags permissions) {
        // Values are stored as given; type, modified and permissions may be null.
        this.name = name;
        this.folder = folder;
        this.size = size;
        this.type = type;
        this.modified = modified;
        this.permissions = permissions;
    }

    public final String getName() {
        return name;
    }

    /**
     * Exact complement of isFolder, so every entry is exactly one of the two.
     */
    public final boolean isFile() {
        return !folder;
    }

    public final boolean isFolder() {
        return folder;
    }

    /**
     * @return size in bytes, below 0 if unknown
     */
    public final long getSize() {
        return size;
    }

    public final String getType() {
        return type;
    }

    public final BuildDate getModified() {
        return modified;
    }

    public final AccessFlags getPermissions() {
        return permissions;
    }

    /**
     * @return display name
     */
    public final String toString() {
        // Only the name is shown, so files and folders look alike in a list.
        return name;
    }
}
