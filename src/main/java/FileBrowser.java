/*
 * Shows a directory listing or the list of file-system roots, and carries out the file operations
 * chosen from keys, menus and dialogs. It also reacts to roots being added or removed.
 * handleCommand and handleKey either run an action at once or hand a command code to postCommand,
 * which starts a new worker thread for each code. The package-level static run methods at the end
 * give other classes access to the private list and file operations. Copy, cut and paste state
 * lives in the shared PendingCommand singleton. The recursive paste methods block on pasteDecision
 * until handleCommand receives the answer to an overwrite prompt as command 51.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;

/**
 * File-system browser: presents a directory listing, navigation menu
 * and the operations available on selection / clipboard.
 */
public final class FileBrowser extends StatusScreen
        implements FileSystemListener, ActionHandler {

    /** Navigation bar bound to this screen. */
    private BrowserCommandBar navigator;

    /** Result of the last "overwrite?" prompt (see {@link #pasteFile}). */
    private ResultHolder pasteDecision = new ResultHolder(this);

    /**
     * The third argument to the superclass is passed as null, and the true flag is handed on
     * unchanged.
     */
    public FileBrowser(MenuCanvas canvas) {
        super(canvas, true, null);

        try {
            // Registration can fail on platforms without the optional file API support; the
            // exception is swallowed, so the browser still works but gets no rootChanged
            // notifications.
            FileSystemRegistry.addFileSystemListener(this);
        } catch (Exception e) {
            // listener is best-effort only
        }
    }

    /** Posts a refresh request on a worker thread. */
    public final void requestRefresh() {
        // Code 21 is not handled in handleCommand's switch, so it reaches the worker thread only
        // through postCommand.
        postCommand(21);
    }

    /**
     * File-system roots change notification.
     */
    public final void rootChanged(int what, String rootPath) {
        // The platform may deliver a null root path; ignoring it avoids a NullPointerException in
        // trimSlash and in the string concatenation below.
        if (rootPath == null) {
            return;
        }

        String root = BrowseModel.trimSlash(rootPath);

        // Adding a root changes the listing only while the roots themselves are shown, because
        // inside a folder the new root is not part of the listing; the notice dialog appears in
        // both cases.
        if (what == FileSystemListener.ROOT_ADDED) {
            if (isAtRoot()) {
                beginUpdate();
                addFolder(root, new FileEntry(rootPath));
                endUpdate();
            }

            ScrollableList dlg = new ScrollableList(
                getCanvas(),
                LanguageManager.getInstance().getString("gclfl", "root_added_title"),
                LanguageManager.getInstance().getString("gclfl", "root_added_message") + rootPath,
                80, 55, 1,
                1);
            addWidget(dlg);
        }

        if (what == FileSystemListener.ROOT_REMOVED) {
            ScrollableList dlg = new ScrollableList(
                getCanvas(),
                LanguageManager.getInstance().getString("gclfl", "root_removed_title"),
                LanguageManager.getInstance().getString("gclfl", "root_removed_message") + rootPath,
                80, 55, 1,
                1);
            addWidget(dlg);

            if (isAtRoot()) {
                // removed root is shown in the roots listing: drop it
                for (int i = 0; i < this.getItemCount(); i++) {
                    if (this.getTitle(i).equalsIgnoreCase(root)) {
                        beginUpdate();
                        this.removeItem(i);
                        endUpdate();
                        break;
                    }
                }
            } else if (getModel().getPath().toLowerCase().startsWith(("file:///" + root + "/").toLowerCase())) {
                // current path is below the removed root
                postCommand(20);
            }
        }
    }

    /**
     * Executes a command from the navigation bar or the softkey menu.
     */
    public final void handleCommand(int key, int menu, Object path) {
        // commands 19 and 20 are ignored while isAtRoot() holds
        if (isAtRoot()
                && (key == 19 || key == 20)) {
            return;
        }

        // Codes 17 to 34 run directly on the calling thread. Codes 48 to 51 are answers from
        // dialogs: menu holds the button result and path holds any entered text. Any other code
        // goes to a worker thread through postCommand.
        switch (key) {

        case 17:
            uploadSelected();
            break;

        case 22:
            promptCreateFolder();
            break;

        case 23:
            showVolumeInfo(false);
            break;

        case 24:
            showProperties();
            break;

        case 25:
            showVolumeInfo(true);
            break;

        case 26:
            promptRename();
            break;

        case 27:
            confirmDelete();
            break;

        case 28:
            // Codes 28 and 29 both fill the clipboard from the checked items; they differ only in
            // the kind passed on (256 or 512). Digit key 1 in handleKey uses the same value as
            // code 29.
            setClipboard(256);
            break;

        case 29:
            setClipboard(512);
            break;

        case 30:
            paste();
            break;

        case 31:
            sendStar();
            break;

        case 32:
            selectAll();
            break;

        case 33:
            selectNone();
            break;

        case 34:
            invertSelection();
            break;

        case 48:
            // The delete confirmation from confirmDelete answers with code 48. Only result 2 posts
            // the actual deletion to a worker; any other result dismisses the prompt and does
            // nothing.
            if (menu == 2) {
                postCommand(48);
            }
            break;

        case 49:
            if (menu == 1) {
                // Command 49 is the reply of the InputBox from promptCreateFolder. Command 50
                // below is the reply of the one from promptRename. In both, a result of 1 carries
                // the entered name in path.
                createFolder((String) path);
            }
            break;

        case 50:
            if (menu == 1) {
                renameItem((String) path);
            }
            break;

        case 51:
            // Storing the answer here releases a paste worker that is waiting in pasteFile or
            // pasteDirectory until the stored value is no longer -1.
            pasteDecision.set(menu);
            break;

        default:
            // Unlisted codes, such as 19, 20, 21 and 170, are handed to a worker thread so that
            // listing and file I/O do not block the caller.
            postCommand(key);
            break;
        }
    }

    public final boolean handleKey(KeyInfo input, int repeat) {
        // While the screen reports busy, all keys are refused. Pointer input below is instead
        // consumed, so nothing reaches the superclass.
        if (isBusy()) {
            return false;
        }

        // The superclass handles keys first, so any key it consumes never reaches the browser
        // shortcuts below.
        if (super.handleKey(input, repeat)) {
            return true;
        }

        // Fire and Clear act only when the list has items, because both work on the selected or
        // checked entries.
        if (this.getItemCount() > 0 && input.isFire()) {
            postCommand(170);
            return true;
        }

        if (this.getItemCount() > 0 && input.isClear()) {
            getCommandBar().refreshItems();
            confirmDelete();
            return true;
        }

        // The back soft key posts code 20. It is ignored at the root, which matches the check at
        // the top of handleCommand.
        if (!isAtRoot() && input.isSoftThird()) {
            postCommand(20);
            return true;
        }

        if (input.isDigit(1)) {
            setClipboard(512);
            return true;
        }

        if (input.isDigit(3)) {
            paste();
            return true;
        }

        return false;
    }

    public final boolean handlePointer(int x, int y, int action) {
        if (isBusy()) {
            return true;
        }
        return super.handlePointer(x, y, action);
    }

    /** Choosing an item posts the same command as the select key. */
    protected final void onItemChosen(int index) {
        // Choosing an item with an empty list only does the superclass handling; otherwise it
        // posts code 170, the same as the fire key.
        super.onItemChosen(index);
        if (this.getItemCount() > 0) {
            postCommand(170);
        }
    }

    protected final synchronized CommandBar getCommandBar() {
        // The bar is created lazily on first use and announced to the canvas once. The method is
        // synchronized so that concurrent callers cannot build two bars.
        if (navigator == null) {
            navigator = new BrowserCommandBar(this);
            getCanvas().onMenuChanged(navigator);
        }
        return navigator;
    }

    /**
     * Lists {@code model} and adds its folders and files; returns
     * whether the listing succeeded.
     */
    private final boolean loadFolder(BrowseModel model) {
        FileListing list = null;

        try {
            // A null model is passed on as is; showRootList uses this to list the roots.
            list = FileConnections.listDirectory(model);

        } catch (SecurityException e) {
            MainScreen.showSecurityError(e);
            return false;

        } catch (Exception e) {
            // A null model or name means the roots were being listed, so the localized root name
            // is used in the error text.
            String path = model != null ? model.getCurrentName() : null;
            if (path == null) {
                path = LanguageManager.getInstance().getString("common", "root");
            }

            addWidget(new ScrollableList(
                getCanvas(), AppUtils.exceptionName(e),
                AppUtils.format1(
                    LanguageManager.getInstance().getString("gclfl", "read_message"), path) + e.getMessage(),
                80, 60, 1,
                4));
            return false;

        } finally {
            // The history is cleared whether listing succeeds or fails. On failure the method
            // returns before adding anything, leaving whatever the caller cleared empty.
            clearHistory();
        }

        // Folders are added before files, so directories always come first in the listing.
        Vector folders = list.getFolders();
        for (int i = 0; i < folders.size(); i++) {
            FileEntry entry = (FileEntry) folders.elementAt(i);
            addFolder(entry.toString(), entry);
        }
        Vector files = list.getFiles();
        for (int i = 0; i < files.size(); i++) {
            FileEntry entry = (FileEntry) files.elementAt(i);
            addFile(entry.toString(), entry);
        }

        return true;
    }

    private final void uploadSelected() {
        // Uploading needs the Bluetooth API and a connected client; if either is missing, the
        // command silently does nothing.
        ObexClient client = AppUtils.isBluetoothApiPresent()
                ? ServiceLocator.getDataService().getConnection()
                : null;
        if (client == null || !client.isConnected()) {
            return;
        }

        String caption = LanguageManager.getInstance().getString("gclfl", "upload");
        FileTransferTask task = new FileTransferTask(getCanvas(), caption, 90, 60, client);
        task.startTransfer(false, getModel(), this.getCheckedValues());
        addWidget(task);
    }

    private final void sendStar() {
        // A synthetic star key press goes through handleKey, including its busy check and
        // superclass handling, as if the user had pressed it.
        handleKey(new KeyInfo(Canvas.KEY_STAR, "*", 0), 1);
    }

    private final void selectAll() {
        checkAll();
        paint(true);
    }

    private final void selectNone() {
        uncheckAll();
        paint(true);
    }

    private final void invertSelection() {
        invertChecked();
        paint(true);
    }

    private final void promptCreateFolder() {
        InputBox.show(
            LanguageManager.getInstance().getString("gclfl", "create_title"),
            LanguageManager.getInstance().getString("gclfl", "create_value"),
            this, 49);
    }

    private final void createFolder(String name) {
        if (name == null) {
            return;
        }

        // The name gets a trailing slash, which the file API uses to mark a directory. This value
        // is also stored in the new FileEntry.
        String path = BrowseModel.trimSlash(name) + '/';
        FileConnection file = null;
        try {
            file = FileConnections.openFileAt(getModel(), path, false, true);

        } catch (SecurityException e) {
            MainScreen.showSecurityError(e);

        } catch (Exception e) {
            addWidget(new ScrollableList(
                getCanvas(), AppUtils.exceptionName(e),
                LanguageManager.getInstance().getString("gclfl", "fc_open_message") + e.getMessage(),
                80, 60, 1,
                4));
        }
        // A failed open has already shown its error, so the method only stops here.
        if (file == null) {
            return;
        }

        boolean created = false;
        try {
            file.mkdir();
            created = true;

        } catch (SecurityException e) {
            MainScreen.showSecurityError(e);

        } catch (Exception e) {
            addWidget(new ScrollableList(
                getCanvas(), AppUtils.exceptionName(e),
                AppUtils.format1(
                    LanguageManager.getInstance().getString("gclfl", "create_message"), name) + e.getMessage(),
                80, 60, 1,
                4));

        } finally {
            AppUtils.closeQuietly(file);
        }

        if (created) {
            // show the created directory
            int index = this.getItemCount();
            // The new folder is appended at the old item count and selected, without reloading the
            // directory. For example, with 5 items it lands at index 5.
            beginUpdate();
            addFolder(name, new FileEntry(path));
            this.setSelectedIndex(index);
            endUpdate();
            if (this.isShown() && this.isSelected()) {
                paint(true);
            }
        }
    }

    private final void showVolumeInfo(boolean volume) {
        int sel = this.getSelectedIndex();
        FileEntry entry = null;

        // For item info, and for volume info at the root, the selected entry is required. Inside a
        // folder, volume info leaves entry null and reads information for the current model
        // instead.
        if (!volume || volume && this.isAtRoot()) {
            entry = (FileEntry) this.getValue(sel);
            if (entry == null) {
                return;
            }
        }

        FileInfo props = null;
        try {
            if (entry != null) {
                props = new FileInfo(getModel(), entry.getPath());
            } else {
                props = new FileInfo(getModel());
            }

        } catch (SecurityException e) {
            MainScreen.showSecurityError(e);

        } catch (Exception e) {
            addWidget(new ScrollableList(
                getCanvas(), AppUtils.exceptionName(e),
                LanguageManager.getInstance().getString("gclfl", "info_message") + e.getMessage(),
                80, 60, 1,
                4));
        }

        if (props != null) {
            // When volume is false, entry was checked non-null above, so entry.toString() is safe.
            // When volume is true, entry is not used for the title.
            String title = volume
                ? LanguageManager.getInstance().getString("gclfl", "menu_volume_info")
                : entry.toString();
            // volume info shows the drive icon, item info shows its own
            addWidget(new ItemInfoForm(props, volume, getCanvas(), title,
                volume ? FileTypes.loadImage("/media/drive.png") : this.getIcon(sel)));
        }
    }

    private final void showProperties() {
        int sel = this.getSelectedIndex();
        FileEntry entry = (FileEntry) this.getValue(sel);
        if (entry == null) {
            return;
        }

        // A null built path means there is nothing to describe, so no form is opened.
        String path = FileConnections.buildPath(getModel(), entry.getPath());
        if (path == null) {
            return;
        }

        FileAttrList attrs = new FileAttrList(
            path, getCanvas(), entry.toString(), this.getIcon(sel));
        // The attribute list is shown only if it loaded its attributes; on failure nothing is
        // added.
        if (attrs.loadAttributes()) {
            addWidget(attrs);
        }
    }

    private final void promptRename() {
        FileEntry entry = (FileEntry) this.getValue(this.getSelectedIndex());
        if (entry == null) {
            return;
        }
        // The dialog is filled with the current name. Its answer comes back through handleCommand
        // as code 50 and is passed to renameItem.
        InputBox.show(
            LanguageManager.getInstance().getString("gclfl", "rename_title"),
            entry.toString(),
            this, 50);
    }

    private final void renameItem(String name) {
        int index = this.getSelectedIndex();
        FileEntry entry = (FileEntry) this.getValue(index);
        // A rename that differs only in letter case is skipped, as is a cancelled dialog (null
        // name) or an empty selection.
        if (entry == null || name == null
                || name.equalsIgnoreCase(entry.toString())) {
            return;
        }

        FileConnection file = null;
        try {
            file = FileConnections.openFileAt(getModel(), entry.getPath(), false, true);

        } catch (SecurityException e) {
            MainScreen.showSecurityError(e);

        } catch (Exception e) {
            addWidget(new ScrollableList(
                getCanvas(), AppUtils.exceptionName(e),
                LanguageManager.getInstance().getString("gclfl", "fc_open_message") + e.getMessage(),
                80, 60, 1,
                4));
        }
        if (file == null) {
            return;
        }

        boolean renamed = false;
        try {
            file.rename(name);
            renamed = true;

        } catch (SecurityException e) {
            MainScreen.showSecurityError(e);

        } catch (Exception e) {
            addWidget(new ScrollableList(
                getCanvas(), AppUtils.exceptionName(e),
                AppUtils.format1(
                    LanguageManager.getInstance().getString("gclfl", "rename_message"), name) + e.getMessage(),
                80, 60, 1,
                4));

        } finally {
            AppUtils.closeQuietly(file);
        }
        // Errors were already reported; the list row is left untouched unless the rename
        // succeeded.
        if (!renamed) {
            return;
        }

        // show the new name and icon, based on directory / extension
        this.beginUpdate();
        this.setTitle(index, name);
        this.setValue(index, new FileEntry(name, entry.isDirectory()));
        // Only files get a new icon, because the icon is chosen by the new file extension; folders
        // keep their folder icon.
        if (entry.isFile()) {
            this.setIcon(index, FileTypes.iconForFile(name));
        }
        this.endUpdate();
        if (this.isShown() && this.isSelected()) {
            this.drawItem(index);
            this.redrawItem(index);
        }
    }

    private final void confirmDelete() {
        ScrollableList prompt = new ScrollableList(
            getCanvas(),
            LanguageManager.getInstance().getString("gclfl", "confirm_title"),
            LanguageManager.getInstance().getString("gclfl", "confirm_message"),
            80, 40,
            34,
            2);
        // The prompt reports its result as code 48, which handleCommand turns into a worker-thread
        // delete only for result 2.
        prompt.setActionHandler(this, 48, null);
        addWidget(prompt);
    }

    private final void setClipboard(int kind) {
        // Type 1 marks a clipboard filled from this local browser. paste uses the type to choose
        // between a local paste and a remote download.
        PendingCommand.getInstance().set(
            1, kind, this.getModel(), this.getCheckedValues());
    }

    private void paste() {
        // An empty clipboard makes paste do nothing, so the star or digit 3 key is harmless before
        // any copy.
        if (PendingCommand.getInstance().isEmpty()) {
            return;
        }

        // A local clipboard is pasted on a worker thread through code 30.
        if (PendingCommand.getInstance().getType() == 1) {
            this.postCommand(30);
            return;
        }

        // Any other type means the items come from the remote data service model and are
        // downloaded over its connection into the current folder.
        DownloadTask task = new DownloadTask(
            getCanvas(),
            LanguageManager.getInstance().getString("gclfr", "download"),
            90, 60, ServiceLocator.getDataService().getConnection());
        task.startTransfer(
            ServiceLocator.getDataService().getModel(),
            PendingCommand.getInstance().isCut(),
            PendingCommand.getInstance().getSourceFolder(),
            PendingCommand.getInstance().getItems(),
            this.getModel());
        addWidget(task);
        // The clipboard is reset as soon as the download task has been started, so a second paste
        // cannot start the same download again.
        PendingCommand.getInstance().reset();
    }

    private final void openSelected() {
        openItem(false);
    }

    private final void openSelectedEdit() {
        openItem(true);
    }

    private final void openItem(boolean asEditor) {
        FileEntry entry = (FileEntry) this.getValue(this.getSelectedIndex());
        if (entry == null) {
            return;
        }

        if (entry.isFile()) {
            // When not opening as an editor, files that MediaView cannot display show their info
            // form instead of an error.
            if (asEditor || MediaView.isSupported(entry.toString())) {
                openFile(entry);
            } else {
                showVolumeInfo(false);
            }
        } else {
            enterFolder(entry);
        }
    }

    private final void openFile(FileEntry entry) {
        if (entry == null || entry.isDirectory()) {
            return;
        }

        String path = entry.toString();
        if (path == null) {
            return;
        }

        // A null viewer means the file type is unsupported; an error dialog is shown and no
        // connection is opened.
        MediaView viewer = MediaView.create(path);
        if (viewer == null) {
            ScrollableList error = new ScrollableList(
                getCanvas(),
                LanguageManager.getInstance().getString("gclfl", "unsupported_title"),
                LanguageManager.getInstance().getString("gclfl", "unsupported_message"),
                80, 50, 1,
                2);
            addWidget(error);
            return;
        }

        try {
            FileConnection file = FileConnections.openFileAt(getModel(), path, true, false);
            viewer.load(file);

            ScreenNavigator.pushAndShow(viewer);

        } catch (SecurityException e) {
            MainScreen.showSecurityError(e);

        } catch (Exception e) {
            addWidget(new ScrollableList(
                getCanvas(),
                LanguageManager.getInstance().getString("gclfl", "open_error_title"),
                AppUtils.format1(LanguageManager.getInstance().getString("gclfl", "open_error_message"), path)
                    + e.getMessage(),
                85, 60, 1,
                4));

        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; loading
            // large media into a viewer can exhaust the heap.
            addWidget(new ScrollableList(
                getCanvas(),
                LanguageManager.getInstance().getString("gclfl", "outofmemory_title"),
                AppUtils.format1(
                    LanguageManager.getInstance().getString("gclfl", "outofmemory_message"), path)
                    + e.getMessage(),
                85, 60, 1,
                4));
        }
    }

    private final void enterFolder(FileEntry entry) {
        if (entry == null || entry.isFile()) {
            return;
        }

        String folder = entry.toString();
        if (folder == null) {
            return;
        }

        // The model is copied and the copy enters the folder, so the shown model is unchanged if
        // listing fails.
        BrowseModel path = new BrowseModel(getModel());
        path.enter(folder);

        beginUpdate();
        clear();
        // The first row is selected only when listing succeeded; on failure the list stays empty.
        if (this.loadFolder(path)) {
            this.setSelectedIndex(0);
        }
        endUpdate();

        // The navigation path is extended after the update block, even when listing failed.
        navigateInto(folder);
    }

    private final void goBack() {
        BrowseModel parent = new BrowseModel(getModel());
        parent.goUp();

        beginUpdate();
        clear();
        // The parent listing is followed by popState, which runs inside the same update block.
        this.loadFolder(parent);
        popState();
        endUpdate();
        navigateUp();
    }

    private final void showRootList() {
        beginUpdate();
        clear();
        // A null model makes loadFolder list the file-system roots, and clearPath then empties the
        // navigation path.
        this.loadFolder(null);
        this.setSelectedIndex(0);
        endUpdate();
        clearPath();
    }

    private final void refreshList() {
        beginUpdate();
        this.clear();
        // The current folder is reloaded in place, and popState runs inside the same update block.
        this.loadFolder(getModel());
        this.popState();
        endUpdate();
    }

    private final void deleteSelected() {
        // The checked items are deleted; a null result means there is nothing to delete.
        Object[] items = this.getCheckedValues();
        if (items == null) {
            return;
        }

        // A copy of the model is used because deleteDirectory moves it into and out of subfolders.
        BrowseModel path = new BrowseModel(getModel());

        for (int i = 0; i < items.length; i++) {
            FileEntry entry = (FileEntry) items[i];
            try {
                deleteEntry(path, entry);

            } catch (SecurityException e) {
                MainScreen.showSecurityError(e);
                // The first failure stops the loop, so later items are not attempted. The refresh
                // below still runs, so the list shows what was actually removed.
                break;

            } catch (Exception e) {
                addWidget(new ScrollableList(
                    getCanvas(), AppUtils.exceptionName(e),
                    AppUtils.format1(
                        LanguageManager.getInstance().getString("gclfl", "delete_message"), entry.toString())
                        + e.getMessage(),
                    80, 60, 1,
                    4));
                break;
            }
        }

        // The list is reloaded from disk even after a partial failure.
        refreshList();
    }

    private final void deleteEntry(BrowseModel path, FileEntry entry)
            throws Exception {
        // Directories are emptied recursively before removal; files are deleted directly.
        if (entry.isDirectory()) {
            deleteDirectory(path, entry);
        } else {
            deleteFile(path, entry);
        }
    }

    private final void deleteFile(BrowseModel path, FileEntry entry)
            throws Exception {
        FileConnection file = null;
        try {
            file = FileConnections.openFileAt(path, entry.getPath(), false, true);
            file.delete();
        } finally {
            AppUtils.closeQuietly(file);
        }
    }

    private final void deleteDirectory(BrowseModel path, FileEntry entry)
            throws Exception {
        // The walk is depth-first: enter the folder, delete each child, which may recurse, step
        // back up, then delete the now empty folder itself.
        path.enter(entry.toString());
        Vector children = FileConnections.listDirectory(path).getEntries();

        for (int i = 0; i < children.size(); i++) {
            FileEntry item = (FileEntry) children.elementAt(i);
            deleteEntry(path, item);
        }

        // Returning to the parent keeps the shared path model where the caller expects it for the
        // next sibling.
        path.goUp();
        deleteFile(path, entry);
    }

    private final void pasteItems() {
        int operation = PendingCommand.getInstance().getCode();
        Object[] items = PendingCommand.getInstance().getItems();

        // Nothing is pasted unless the stored operation code is in range and there are items.
        if (!PendingCommand.isInRange(operation) || items == null) {
            return;
        }

        // Both models are copies, because the recursive paste methods enter and leave subfolders
        // on them.
        BrowseModel destDir = new BrowseModel(getModel());
        BrowseModel sourceDir = new BrowseModel(PendingCommand.getInstance().getSourceFolder());

        for (int i = 0; i < items.length; i++) {
            FileEntry file = (FileEntry) items[i];
            try {
                pasteEntry(destDir, sourceDir, file);

            } catch (SecurityException e) {
                MainScreen.showSecurityError(e);
                break;

            } catch (Exception e) {
                addWidget(new ScrollableList(
                    getCanvas(), AppUtils.exceptionName(e),
                    AppUtils.format1(
                        LanguageManager.getInstance().getString("gclfl", "paste_message"),
                        file.toString()) + e.getMessage(),
                    85, 60, 1,
                    4));
                break;
            }
        }

        // The clipboard is cleared and the list reloaded even when the loop stopped early.
        PendingCommand.getInstance().reset();
        refreshList();
    }

    public final void pasteEntry(BrowseModel destDir, BrowseModel sourceDir, FileEntry file)
            throws Exception {
        if (file.isDirectory()) {
            pasteDirectory(destDir, sourceDir, file);
        } else {
            pasteFile(destDir, sourceDir, file);
        }
    }

    public final void pasteDirectory(BrowseModel destDir, BrowseModel sourceDir, FileEntry folder)
            throws Exception {
        // The destination starts with the source name and is changed only if a numbered copy is
        // chosen.
        String origin = folder.getPath();
        String name = origin;

        // create the destination directory, asking when it already exists
        FileConnection file = null;
        try {
            // If the directory already exists in a different folder, the user is asked and this
            // thread waits for the answer. Pasting into the same folder returns early for a cut,
            // and makes a numbered copy for a copy.
            file = FileConnections.openFileAt(destDir, origin, true, true);
            if (file.exists()) {
                if (!destDir.equals(sourceDir)) {
                    ScrollableList prompt = new ScrollableList(
                        getCanvas(),
                        LanguageManager.getInstance().getString("gclfl", "paste_path_title"),
                        AppUtils.format1(
                            LanguageManager.getInstance().getString("gclfl", "paste_path_message"), origin),
                        95, 60,
                        144,
                        2);
                    prompt.setActionHandler(this, 51, null);
                    // The decision is reset to -1 before the prompt is shown, so an earlier answer
                    // cannot end the wait at once. The wait must be inside synchronized, and the
                    // loop guards against waking before command 51 has stored a value.
                    pasteDecision.set(-1);
                    addWidget(prompt);
                    synchronized (pasteDecision) {
                        while (pasteDecision.get() == -1) pasteDecision.wait();
                    }
                } else if (PendingCommand.getInstance().isCut()) {
                    // do not move it into itself
                    return;
                } else {
                    // The same folder with a copy always takes the numbered-copy path.
                    pasteDecision.set(16);
                }

                // With the decision 16, each numbered name is tried in turn, starting at 1, until
                // one does not exist, and that directory is created. With any other decision
                // nothing is created here, and the contents are pasted into the existing
                // directory.
                if (pasteDecision.get() == 16) {
                    // pick a numbered copy name that does not exist
                    int index = 0;
                    String suffix = LanguageManager.getInstance().getString("common", "copy_suffix");
                    do {
                        AppUtils.closeQuietly(file);
                        index++;
                        // The previous connection is closed before each new attempt, so only the
                        // last one stays open for the finally block.
                        name = AppUtils.formatCountedName(index, origin, suffix);
                        file = FileConnections.openFileAt(destDir, name, true, true);
                    } while (file.exists());

                    file.mkdir();
                }

            } else {
                // A fresh destination is created directly, with no prompt.
                file.mkdir();
            }

        } finally {
            AppUtils.closeQuietly(file);
        }

        // Both models step into the pair of folders here and step back out at the end, so after
        // the call the caller's models point where they did before.
        sourceDir.enter(origin);
        destDir.enter(name);

        // enumerate the source directory
        FileListing list = FileConnections.listDirectory(sourceDir);

        // paste subfolders unless the source is the shown folder, then files
        if (!sourceDir.equals(getModel())) {
            // Subfolders are not copied when the source is the folder being shown. Files are
            // copied in either case.
            Vector folders = list.getFolders();
            for (int i = 0; i < folders.size(); i++) {
                pasteDirectory(destDir, sourceDir, (FileEntry) folders.elementAt(i));
            }
        }
        Vector files = list.getFiles();
        for (int i = 0; i < files.size(); i++) {
            pasteFile(destDir, sourceDir, (FileEntry) files.elementAt(i));
        }

        // when moving, remove the source unless the shown folder lies inside it
        if (PendingCommand.getInstance().isCut()) {
            // For a move, the source directory is deleted only when the shown folder path does not
            // start with the source path, compared without case, so a folder that contains the
            // current view is kept.
            String sourcePath = sourceDir.toString().toLowerCase();
            if (!this.getModel().toString().toLowerCase().startsWith(sourcePath)) {
                file = null;
                try {
                    file = FileConnections.openFile(sourceDir, true, true);
                    if (file.exists()) {
                        file.delete();
                    }
                } finally {
                    AppUtils.closeQuietly(file);
                }
            }
        }

        // The models step back to the parent folders. If an exception is thrown above, this step
        // is skipped.
        sourceDir.goUp();
        destDir.goUp();
    }

    public final void pasteFile(BrowseModel destDir, BrowseModel sourceDir, FileEntry file)
            throws Exception {
        FileConnection source = null;
        FileConnection target = null;

        try {
            // The last flag follows the cut state, which is the access needed to delete the source
            // after copying. A missing source is skipped without error.
            source = FileConnections.openFileAt(
                sourceDir, file.getPath(), true, PendingCommand.getInstance().isCut());
            if (!source.exists()) {
                // cannot find the source file
                return;
            }

            // The target uses the source name. An existing target leads to the same prompt, early
            // return or numbered copy as in pasteDirectory.
            target = FileConnections.openFileAt(destDir, file.getPath(), true, true);
            if (target.exists()) {
                if (!destDir.equals(sourceDir)) {
                    ScrollableList prompt = new ScrollableList(
                        getCanvas(),
                        LanguageManager.getInstance().getString("gclfl", "paste_file_title"),
                        AppUtils.format1(
                            LanguageManager.getInstance().getString("gclfl", "paste_file_message"),
                            file.getPath()),
                        95, 60,
                        144,
                        2);
                    prompt.setActionHandler(this, 51, null);
                    pasteDecision.set(-1);
                    addWidget(prompt);
                    synchronized (pasteDecision) {
                        while (pasteDecision.get() == -1) pasteDecision.wait();
                    }
                } else if (PendingCommand.getInstance().isCut()) {
                    // cannot move a file onto itself
                    return;
                } else {
                    // same folder: always make a copy
                    pasteDecision.set(16);
                }

                // When the decision is not 16, the existing target is truncated to zero and then
                // overwritten.
                if (pasteDecision.get() == 16) {
                    // pick a numbered copy name that does not exist
                    int index = 0;
                    String path = file.getPath();
                    String suffix = LanguageManager.getInstance().getString("common", "copy_suffix");
                    do {
                        AppUtils.closeQuietly(target);
                        index++;
                        target = FileConnections.openFileAt(
                            destDir, AppUtils.formatCountedFileName(index, path, suffix), true, true);
                    } while (target.exists());

                    // target now points to a name we can create
                    target.create();

                } else {
                    // rewrite the file from scratch
                    target.truncate(0);
                }
            } else {
                // A target that does not exist is created before its output stream is opened.
                target.create();
            }

            // copy buffer
            byte[] buffer = new byte[65536];
            InputStream in = null;
            OutputStream out = null;
            try {
                in = source.openInputStream();
                out = target.openOutputStream();
                int read;

                // The copy uses 64 KiB chunks and stops at the first read that returns zero or
                // less. The streams are closed in the inner finally, before the connections are
                // closed.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }

                out.flush();

            } finally {
                AppUtils.closeQuietly(in);
                AppUtils.closeQuietly(out);
            }

            // when moving, remove the source file
            if (PendingCommand.getInstance().isCut()) {
                // For a move, the source is deleted only after the whole copy has been flushed, so
                // a failed copy leaves the original in place.
                source.delete();
            }
        } finally {
            // Both connections are closed on every path, including the early return for a missing
            // source.
            AppUtils.closeQuietly(source);
            AppUtils.closeQuietly(target);
        }
    }

    private final void postCommand(int code) {
        // Each code starts its own thread, so commands posted in quick succession can run at the
        // same time.
        Thread worker = new ScreenActionThread(this, code);
        worker.start();
    }

    // accessors for the private operations

    static void runDelete(FileBrowser owner) {
        // These package-level static methods let other classes run the private operations on a
        // given browser instance.
        owner.deleteSelected();
    }

    static void runOpenSelected(FileBrowser owner) {
        owner.openSelected();
    }

    static void runOpenSelectedEdit(FileBrowser owner) {
        owner.openSelectedEdit();
    }

    static void runRefresh(FileBrowser owner) {
        owner.refreshList();
    }

    static void runGoBack(FileBrowser owner) {
        owner.goBack();
    }

    static void runShowRootList(FileBrowser owner) {
        owner.showRootList();
    }

    static void runPaste(FileBrowser owner) {
        owner.pasteItems();
    }
}
