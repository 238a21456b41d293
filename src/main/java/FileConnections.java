import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Type-safe abstraction of file operations.
 */
public final class FileConnections {

    /**
     * Creates path of a file using current browse model and a file name.
     * @param browseModel current directory in file listing (may be null which return null)
     * @param fileName name of a file inside the directory (may be null which returns null)
     * @return file:// url that can be passed to opener, null if the inputs were invalid
     */
    public static final String buildPath(BrowseModel browseModel, String fileName) {
        // The model path and the file name are joined with no separator, so the model path must
        // already end with one. A null argument gives null.
        return (browseModel != null) && (fileName != null) ? (browseModel.getPath() + fileName) : null;
    }

    /**
     * Opens file connection refered by a URL.
     * @param url non-null path
     * @param read true = open for reading
     * @param write true = open for writing
     * @return opened connection
     * @throws Exception any error
     */
    public static final FileConnection openConnection(String url, boolean read, boolean write) throws Exception {
        // READ | WRITE equals Connector.READ_WRITE. With both flags false the mode is 0, which is
        // not a valid Connector mode.
        return (FileConnection) Connector.open(url, (read ? Connector.READ : 0) | (write ? Connector.WRITE : 0));
    }

    /**
     * Open a file connection pointing to the directory itself.
     * @param model current directory
     * @param read true = open for reading
     * @param write true = open for writing
     * @return opened connection, null if the model was null
     * @throws Exception any error
     */
    public static final FileConnection openFile(BrowseModel model, boolean read, boolean write) throws Exception {
        return model != null ? openConnection(model.getPath(), read, write) : null;
    }

    /**
     * Opens a file connection refered by a directory and a filename.
     * @param model parent directory where to open the connection
     * @param fileName name of the file to open
     * @param read true = open for reading
     * @param write true = open for writing
     * @return opened connection, null if the model or fileName is null
     * @throws Exception any error
     */
    public static final FileConnection openFileAt(BrowseModel model, String fileName, boolean read, boolean write) throws Exception {
        return (model != null && fileName != null) ? openConnection(model.getPath() + fileName, read, write) : null;
    }

    /**
     * Lists all files in the given directory by creating connection and calling listFiles().
     * @param model current directory
     * @return full list of the files
     * @throws Exception any error
     */
    public static final FileListing listDirectory(BrowseModel model) throws Exception {
        // A null or root model leaves the connection null, which makes listFiles() list the
        // filesystem roots instead.
        FileConnection listing = (model != null) && !model.isRoot() ? openFile(model, true, false) : null;
        try {
            return listFiles(listing);
        } finally {
            AppUtils.closeQuietly(listing);
        }
    }

    /**
     * Lists all files in the given directory, including hidden ones.
     * @param dir directory to list, null=list all roots
     * @return full list of the files
     * @throws Exception any error
     */
    public static final FileListing listFiles(FileConnection dir) throws Exception {
        // The true argument includes hidden files in the "*" listing.
        Enumeration files = dir == null ? FileSystemRegistry.listRoots() : dir.list("*", true);
        return FileListing.fromEnumeration(files);
    }

}
