import javax.microedition.io.file.FileConnection;

/**
 * Reading basic metadata about file/directory at current browse model.
 */
public final class FileInfo {

    private String name;
    private String path;
    private String url;
    private int type;
    private long size;
    private long lastModified;
    private boolean readable;
    private boolean writable;
    private boolean hidden;
    private long totalSize;
    private long usedSize;
    private long availableSize;

    /**
     * Retrieves info about current directory in the browse model.
     * @param browseModel directory in context of which to show info (the given model must be non-null)
     * @throws Exception some error happened
     */
    public FileInfo(BrowseModel browseModel) throws Exception {
        FileConnection fileConn = null;
        try {
            fileConn = FileConnections.openFile(browseModel, true, false);
            load(fileConn);
        }
        finally {
            // The connection is closed even when opening or load() throws.
            AppUtils.closeQuietly(fileConn);
        }
    }

    /**
     * Retrieves info about file/directory refered by the file name inside the model's directory.
     * @param browseModel current directory in browsing (the given model must be non-null)
     * @param fileName name of the file or directory inside the model's directory
     * @throws Exception some error happened
     */
    public FileInfo(BrowseModel browseModel, String fileName) throws Exception {
        FileConnection fileConn = null;
        try {
            fileConn = FileConnections.openFileAt(browseModel, fileName, true, false);
            load(fileConn);
        }
        finally {
            AppUtils.closeQuietly(fileConn);
        }
    }

    public final String getPath() {
        return path;
    }

    public final long getSize() {
        return size;
    }

    public final long getLastModified() {
        return lastModified;
    }

    public final boolean isReadable() {
        return readable;
    }

    public final boolean isWritable() {
        return writable;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final long getTotalSize() {
        return totalSize;
    }

    public final long getUsedSize() {
        return usedSize;
    }

    public final long getAvailableSize() {
        return availableSize;
    }

    protected final void load(FileConnection fileConn) {
        // basic info
        name = fileConn.getName();
        path = fileConn.getPath();
        url = fileConn.getURL();
        // A root connection has a path but an empty or null name, and that is how roots are told
        // apart from directories.
        boolean isRoot = (path != null) && ((name == null) || (name.length() == 0));
        boolean isDirectory = fileConn.isDirectory();
        // 1 = root, 2 = directory, 3 = file
        if (isRoot) {
            type = 1;
        }
        else if (isDirectory) {
            type = 2;
        }
        else {
            type = 3;
        }
        // permissions
        lastModified = fileConn.lastModified();
        readable = fileConn.canRead();
        writable = fileConn.canWrite();
        hidden = fileConn.isHidden();
        // filesystem info
        totalSize = fileConn.totalSize();
        usedSize = fileConn.usedSize();
        availableSize = fileConn.availableSize();
        // The size stays -1 when the matching size query throws.
        size = -1L;
        try {
            switch (type) {
                case 1:
                    // For a root, the whole filesystem capacity is reported as its size.
                    size = totalSize;
                    break;

                case 2:
                    // The false argument leaves subdirectories out of the directory size.
                    size = fileConn.directorySize(false);
                    break;

                case 3:
                    size = fileConn.fileSize();
                    break;
            }
        }
        catch (Exception err) {
            // no size in case of any error
        }
    }

}
