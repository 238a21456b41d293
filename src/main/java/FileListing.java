import java.util.Enumeration;
import java.util.Vector;

/**
 * Entries of a local folder (or of the roots list), folders apart from files; base of FolderListing.
 */
public class FileListing {

    /**
     * getFolders() and getFiles() return these very vectors, so a change made through one caller
     * shows to every other.
     */
    private final Vector folders = new Vector();
    private final Vector files = new Vector();

    /**
     * Builds a listing from the names given by FileConnection.list() or FileSystemRegistry.listRoots().
     * @param names enumeration of String names, folders ending with "/"
     * @return listing of FileEntry items
     */
    public static final FileListing fromEnumeration(Enumeration names) {
        FileListing listing = new FileListing();
        while (names.hasMoreElements()) {
            // Whether an entry is a folder is decided by FileEntry from the name.
            FileEntry entry = new FileEntry((String) names.nextElement());
            listing.add(entry, entry.isDirectory());
        }
        return listing;
    }

    /**
     * Adds an entry to the folders or to the files.
     */
    protected final void add(Object entry, boolean folder) {
        (folder ? folders : files).addElement(entry);
    }

    /**
     * @return folders, as FileEntry (RemoteFileEntry in a FolderListing) items
     */
    public final Vector getFolders() {
        return folders;
    }

    /**
     * @return files, as FileEntry (RemoteFileEntry in a FolderListing) items
     */
    public final Vector getFiles() {
        return files;
    }

    /**
     * @return folders followed by files, as FileEntry (RemoteFileEntry in a FolderListing) items
     */
    public final Vector getEntries() {
        // A new vector is built on each call, with folders first and files after. The entry
        // objects themselves are shared.
        Vector entries = new Vector();
        for (int i = 0; i < folders.size(); i++) {
            entries.addElement(folders.elementAt(i));
        }
        for (int i = 0; i < files.size(); i++) {
            entries.addElement(files.elementAt(i));
        }
        return entries;
    }

    /**
     * Instances come only from fromEnumeration() or a subclass.
     */
    protected FileListing() {
    }
}
