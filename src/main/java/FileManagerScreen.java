/*
 * Lists the folders and files of the current folder on an ObexClient connection, and turns
 * commands and keys into folder moves, viewing, folder creation, deletion, clipboard marking,
 * paste uploads and downloads. handleCommand runs quick commands on the calling thread.
 * Navigation, refresh, disconnect and delete go through startCommand, which hands a code to a
 * FileActionThread that calls back into methods such as browseSelected and goBack. Each move first
 * changes the connection's folder, then reloads the list from getCurrentFolderListing between
 * beginUpdate and endUpdate, then adjusts the shown path. Failures are reported by adding a
 * ScrollableList dialog widget instead of being thrown.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Screen that browses the folders of a remote connection and opens, creates,
 * transfers and deletes their entries.
 */
public final class FileManagerScreen extends StatusScreen implements ActionHandler
{
  /**
   * Created on the first getCommandBar call.
   */
  private FileBrowserMenu menu;
  /**
   * Read by worker threads, so it is only touched through the synchronized getConnection and
   * setConnection. It is null before attachConnection and after disconnect.
   */
  private ObexClient connection;

  public FileManagerScreen(MenuCanvas canvas)
  {
    super(canvas, true, null);
  }

  public final synchronized ObexClient getConnection()
  {
    return connection;
  }

  public final void startRefresh()
  {
    // Code 54 makes the worker thread call refresh.
    startCommand(54);
  }

  public final void attachConnection(ObexClient connection, FolderListing listing)
  {
    // A null connection leaves the current connection and list untouched.
    if(null == connection)
      return;

    // The path is emptied before the new connection's listing is loaded, so the shown path starts
    // from that connection's current folder.
    clearPath();

    beginUpdate();
    {
      setConnection(connection);
      loadListing(listing);
    }
    endUpdate();
  }

  public final void handleCommand(int command, int subcommand, Object extra)
  {
    if(isAtRoot())
    {
      // At the root, codes 52 and 53 are ignored; FileActionThread maps them to goBack and goRoot.
      if(52 == command || 53 == command)
        return;
    }

    switch(command)
    {
      case 49:
      {
        downloadSelected();
      }
      return;

      case 51:
      {
        confirmDisconnect();
      }
      return;

      case 55:
      {
        promptCreateFolder();
      }
      return;

      case 56:
      {
        showItemInfo();
      }
      return;

      case 57:
      {
        confirmDelete();
      }
      return;

      case 58:
      {
        setClipboard(256);
      }
      return;

      case 59:
      {
        setClipboard(512);
      }
      return;

      case 60:
      {
        paste();
      }
      return;

      case 61:
      {
        pressStar();
      }
      return;

      case 62:
      {
        selectAll();
      }
      return;

      case 63:
      {
        selectNone();
      }
      return;

      case 64:
      {
        invertSelection();
      }
      return;

      case 80:
      {
        // Codes 80 and 82 come back from the dialogs built by confirmDisconnect and confirmDelete;
        // only subcommand 2 starts the action.
        if(subcommand == 2)
          startCommand(80);
      }
      return;

      case 81:
      {
        // Code 81 comes from the InputBox opened by promptCreateFolder; subcommand 1 carries the
        // typed name in extra.
        if(subcommand == 1)
          createFolder((String)extra);
      }
      return;

      case 82:
      {
        if(subcommand == 2)
          startCommand(82);
      }
      return;
    }

    // Any other code, such as 50, 52, 53 or 54, goes to a worker thread, where codes it does not
    // know are ignored.
    startCommand(command);
  }

  public final boolean handleKey(KeyInfo info, int action)
  {
    // While a worker runs, keys are left unconsumed, whereas handlePointer consumes pointer events
    // instead.
    if(isBusy())
      return false;

    if(super.handleKey(info, action))
      return true;

    if(getItemCount() > 0 && info.isFire())
    {
      // Fire opens the selected entry through code 187, the same path as onItemChosen.
      startCommand(187);
      return true;
    }

    if(getItemCount() > 0 && info.isClear())
    {
      getCommandBar().endUpdate();
      confirmDelete();
      return true;
    }

    if(!isAtRoot() && info.isSoftThird())
    {
      startCommand(53);
      return true;
    }

    // Key 1 does what command 59 does, and key 3 does what command 60 does.
    if(info.isDigit(1))
    {
      setClipboard(512);
      return true;
    }

    if(info.isDigit(3))
    {
      paste();
      return true;
    }

    return false;
  }

  public final boolean handlePointer(int action, int x, int y)
  {
    if(isBusy())
      return true;

    return super.handlePointer(action, x, y);
  }

  protected final void onItemChosen(int index)
  {
    super.onItemChosen(index);

    if(getItemCount() > 0)
      startCommand(187);
  }

  /**
   * Synchronized so that two threads cannot both build a menu; the canvas is told about the menu
   * only when it is created.
   */
  protected final synchronized FileBrowserMenu getCommandBar()
  {
    if(null == menu)
    {
      this.menu = new FileBrowserMenu(this);
      getCanvas().onMenuChanged(menu);
    }

    return menu;
  }

  private final void loadListing(FolderListing listing)
  {
    // Clearing comes first, so a null listing, as readListing returns on failure, leaves an empty
    // list.
    clear();

    if(null == listing)
      return;

    // Folders are added before files. Null entries are skipped. Each row is labelled with the
    // entry's toString and keeps the entry as its value for later getValue calls.
    Vector list = listing.getFolders();

    if(null != list)
    {
      for(int i = 0; i < list.size(); i++)
      {
        RemoteFileEntry entry = (RemoteFileEntry)list.elementAt(i);

        if(null == entry)
          continue;

        addFolder(entry.toString(), entry);
      }
    }

    list = listing.getFiles();

    if(null != list)
    {
      for(int i = 0; i < list.size(); i++)
      {
        RemoteFileEntry entry = (RemoteFileEntry)list.elementAt(i);

        if(null == entry)
          continue;

        addFile(entry.toString(), entry);
      }
    }
  }

  private final FolderListing readListing(String prefix)
  {
    // On failure, a dialog is shown whose message is prefix, then the localized text, then the
    // exception message, and null is returned.
    try
    {
      return getConnection().getCurrentFolderListing();
    }
    catch(Exception e)
    {
      addWidget(new ScrollableList(getCanvas(), AppUtils.exceptionName(e), prefix + LanguageManager.getInstance().getString("gclfr", "read_message") + e.getMessage(), 80, 60, 1, 4));
      return null;
    }
  }

  private final void downloadSelected()
  {
    // Requires a connection and FileSystemRegistry support. Otherwise nothing happens.
    if(null == getConnection() || !AppUtils.isFileSystemRegistrySupported())
      return;

    DownloadTask download = new DownloadTask(getCanvas(), LanguageManager.getInstance().getString("gclfr", "download"), 90, 60, getConnection());

    // Transfers the checked entries into the model of the file service.
    download.startTransfer(null, false, null, getCheckedValues(), ServiceLocator.getFileService().getModel());

    addWidget(download);
  }

  private final void confirmDisconnect()
  {
    ScrollableList list = new ScrollableList(getCanvas(), LanguageManager.getInstance().getString("gclfr", "confirm_title"), LanguageManager.getInstance().getString("gclfr", "disconnect_confirm"), 80, 40, 34, 2);

    // The dialog reports back through handleCommand with code 80.
    list.setActionHandler(this, 80, null);
    addWidget(list);
  }

  private final void promptCreateFolder()
  {
    // The InputBox reports back through handleCommand with code 81.
    InputBox.show(LanguageManager.getInstance().getString("gclfr", "create_title"), LanguageManager.getInstance().getString("gclfr", "create_value"), this, 81);
  }

  private final void createFolder(String name)
  {
    ObexClient connection = getConnection();

    if(null == name || null == connection)
      return;

    // Set only when createFolder succeeds. A failure shows a dialog and leaves the list as it was.
    boolean refresh = false;

    try
    {
      connection.createFolder(name);
      refresh = true;
    }
    catch(Exception e)
    {
      addWidget(new ScrollableList(getCanvas(), AppUtils.exceptionName(e), AppUtils.format1(LanguageManager.getInstance().getString("gclfr", "create_message"), name) + e.getMessage(), 80, 60, 1, 4));
    }

    if(refresh)
    {
      beginUpdate();
      {
        // After creation, the list is cleared and navigateInto is given the new name, then painted
        // at once.
        clear();
        navigateInto(name);
      }
      endUpdate();
      paint(true);
    }
  }

  private final void showItemInfo()
  {
    int index = getSelectedIndex();
    // getValue yields the RemoteFileEntry stored by loadListing; a null value means there is
    // nothing to describe.
    RemoteFileEntry entry = (RemoteFileEntry)getValue(index);

    if(null == entry)
      return;

    Image state = getIcon(index);

    addWidget(new FileInfoItem(entry, getCanvas(), state));
  }

  private final void confirmDelete()
  {
    ScrollableList list = new ScrollableList(getCanvas(), LanguageManager.getInstance().getString("gclfr", "confirm_title"), LanguageManager.getInstance().getString("gclfr", "delete_confirm"), 80, 40, 34, 2);

    // The dialog reports back through handleCommand with code 82.
    list.setActionHandler(this, 82, null);
    addWidget(list);
  }

  private final void pressStar()
  {
    // The char '*' has the same code as Canvas.KEY_STAR, so this feeds a star key press with
    // action 1 through handleKey and its superclass.
    handleKey(new KeyInfo('*', "*", 0), 1);
  }

  private final void selectAll()
  {
    checkAll();
    paint(true);
  }

  private final void selectNone()
  {
    uncheckAll();
    paint(true);
  }

  private final void invertSelection()
  {
    invertChecked();
    paint(true);
  }

  private final void setClipboard(int kind)
  {
    // Stores type 2, the kind, the current model and the checked entries in the shared
    // PendingCommand for a later paste. Kind 256 comes from command 58; kind 512 comes from
    // command 59 and key 1.
    PendingCommand.getInstance().set(2, kind, getModel(), getCheckedValues());
  }

  private void paste()
  {
    // Nothing is pending, so there is nothing to paste.
    if(PendingCommand.getInstance().isEmpty())
      return;

    // Items marked on this screen carry type 2 and get the error dialog below. Any other pending
    // type is uploaded into the current connection.
    if(PendingCommand.getInstance().getType() != 2)
    {
      FileTransferTask task = new FileTransferTask(getCanvas(), LanguageManager.getInstance().getString("gclfl", "upload"), 90, 60, getConnection());
      task.startTransfer(PendingCommand.getInstance().isCut(), PendingCommand.getInstance().getSourceFolder(), PendingCommand.getInstance().getItems());
      addWidget(task);

      // Reset only after the upload task has started, so the same items are not pasted twice.
      PendingCommand.getInstance().reset();
    }
    else
    {
      addWidget(new ScrollableList(getCanvas(), LanguageManager.getInstance().getString("gclfr", "paste_err_title"), LanguageManager.getInstance().getString("gclfr", "paste_err_message"), 85, 60, 1, 4));
    }
  }

  public final void enterPath(String path)
  {
    // Drops the first eight characters, so path must be at least that long. The rest is split on
    // '/', and each non-empty name is passed to navigateInto in order. For example, a remainder of
    // "a//b" gives navigateInto("a") and then navigateInto("b").
    String[] names = AppUtils.splitString(path.substring(8), '/');

    for(int i = 0; i < names.length; i++)
    {
      if(names[i].length() > 0)
        navigateInto(names[i]);
    }
  }

  final void browseSelected()
  {
    activateSelected(false);
  }

  final void activateSelectedForced()
  {
    activateSelected(true);
  }
  
  /**
   * Files are viewed when forceEdit is set or MediaView supports the name; otherwise their info is
   * shown. Folders are entered.
   */
  private final void activateSelected(boolean forceEdit)
  {
    RemoteFileEntry entry = (RemoteFileEntry)getValue(getSelectedIndex());

    if(null == entry)
      return;

    if(entry.isFile())
    {
      if(forceEdit || MediaView.isSupported(entry.getName()))
        viewEntry(entry);
      else
        showItemInfo();
    }
    else
    {
      enterDirectory(entry);
    }
  }

  private final void viewEntry(RemoteFileEntry entry)
  {
    if(null == entry || entry.isFolder())
      return;

    String name = entry.getName();

    if(null == name)
      return;

    // A null view means no viewer handles this name, and the connection is never opened.
    MediaView view = MediaView.create(name);

    if(null == view)
    {
      addWidget(new ScrollableList(getCanvas(), LanguageManager.getInstance().getString("gclfr", "unsupported_title"), LanguageManager.getInstance().getString("gclfr", "unsupported_message"), 80, 50, 1, 2));
      return;
    }

    ObexClient connection = getConnection();

    if(null == connection)
      return;

    FileReadForm form = null;

    try
    {
      // The listed size is passed to openFileStream. The client's reported total length then
      // replaces it for the progress decision.
      int size = (int)entry.getSize();
      InputStream in = connection.openFileStream(name, size);

      // A length that is unknown (-1) or over 65536 bytes shows a progress form while load reads
      // the stream. For example, 70000 bytes shows the form, while 1000 bytes loads without it.
      if((size = connection.getClient().getTotalLength()) == -1 || size > 65536)
      {
        form = new FileReadForm(getCanvas(), getCommandBar().getOpenLabel(), 90, 60, connection);

        form.showFolder(getModel().getPath());
        form.showFileName(name);
        form.showProgress();
        addWidget(form);
      }

      view.load(in);

      ScreenNavigator.pushAndShow(view);
    }
    catch(Exception e)
    {
      addWidget(new ScrollableList(getCanvas(), LanguageManager.getInstance().getString("gclfr", "open_error_title"), AppUtils.format1(LanguageManager.getInstance().getString("gclfr", "open_error_message"), name) + e.getMessage(), 85, 60, 1, 4));
    }
    catch(OutOfMemoryError e)
    {
      addWidget(new ScrollableList(getCanvas(), LanguageManager.getInstance().getString("gclfr", "outofmemory_title"), AppUtils.format1(LanguageManager.getInstance().getString("gclfr", "outofmemory_message"), name) + e.getMessage(), 85, 60, 1, 4));
    }
    finally
    {
      // The progress form is finished whether loading succeeded or failed.
      if(null != form)
        form.finish(2);
    }
  }

  private final void enterDirectory(RemoteFileEntry entry)
  {
    ObexClient connection = getConnection();

    if(null == connection)
      return;

    if(null == entry || entry.isFile())
      return;

    String name = entry.getName();

    if(null == name)
      return;

    // The connection changes folder first; if that fails, the dialog is shown and the list and
    // path stay as they were.
    try
    {
      connection.enterFolder(name);
    }
    catch(Exception e)
    {
      addWidget(new ScrollableList(getCanvas(), AppUtils.exceptionName(e), AppUtils.format1(LanguageManager.getInstance().getString("gclfr", "enter_message"), name) + e.getMessage(), 80, 60, 1, 4));
      return;
    }

    beginUpdate();
    {
      // Saves the current view state before the child's listing replaces the list, so goBack can
      // restore it with popState.
      pushState();
      loadListing(readListing("Enter> "));
    }
    endUpdate();
    
    navigateInto(name);
  }

  void disconnect()
  {
    ObexClient connection = getConnection();

    if(null == connection)
      return;

    try
    {
      connection.disconnect();
    }
    catch(Exception e)
    {
      addWidget(new ScrollableList(getCanvas(), AppUtils.exceptionName(e), LanguageManager.getInstance().getString("gclfr", "disconnect_message") + e.getMessage(), 80, 60, 1, 4));
    }
    finally
    {
      // In finally, so the screen drops the connection even when disconnect throws.
      setConnection(null);
    }

    // Leaves this screen for page 1, given the cache service.
    getCanvas().setPage(1, ServiceLocator.getCacheService());
  }

  final void goBack()
  {
    ObexClient connection = getConnection();

    if(null == connection)
      return;

    try
    {
      connection.goToParentFolder();
    }
    catch(Exception e)
    {
      addWidget(new ScrollableList(getCanvas(), AppUtils.exceptionName(e), LanguageManager.getInstance().getString("gclfr", "back_message") + e.getMessage(), 80, 60, 1, 4));
      return;
    }
    
    beginUpdate();
    {
      // The parent's listing is loaded before popState, the reverse of enterDirectory's
      // pushState-then-load order.
      loadListing(readListing("Back> "));
      popState();
    }
    endUpdate();

    navigateUp();
  }

  final void goRoot()
  {
    ObexClient connection = getConnection();

    if(null == connection)
      return;

    try
    {
      connection.goToRootFolder();
    }
    catch(Exception e)
    {
      addWidget(new ScrollableList(getCanvas(), AppUtils.exceptionName(e), LanguageManager.getInstance().getString("gclfr", "root_message") + e.getMessage(), 80, 60, 1, 4));
      return;
    }
    
    beginUpdate();
    {
      loadListing(readListing("Root> "));
      // Selects the first row, since no saved state exists for the root.
      setSelectedIndex(0);
    }
    endUpdate();
    
    // The path is emptied after the root's listing is shown.
    clearPath();
  }

  final void refresh()
  {
    if(null == getConnection())
      return;

    beginUpdate();
    {
      // pushState before and popState after the reload keep the view state across the fresh
      // listing.
      pushState();
      loadListing(readListing("Refresh> "));
      popState();
    }
    endUpdate();
  }

  final void deleteSelected()
  {
    Object[] values = getCheckedValues();

    // Nothing is checked, so nothing is deleted and no refresh happens.
    if(null == values)
      return;

    // Mirrors each folder change that deleteDirectory makes, so after a failure it tells which
    // folder the connection was left in.
    BrowseModel model = new BrowseModel();

    for(int i = 0; i < values.length; i++)
    {
      RemoteFileEntry entry = (RemoteFileEntry)values[i];

      try
      {
        deleteEntry(entry, model);
      }
      catch(Exception e)
      {
        addWidget(new ScrollableList(getCanvas(), AppUtils.exceptionName(e), AppUtils.format1(LanguageManager.getInstance().getString("gclfr", "delete_message"), entry.toString()) + e.getMessage(), 80, 70, 1, 4));
        // Stops at the first failure, so later entries are not attempted.
        break;
      }
    }

    if(!model.isRoot())
      navigateInto(model.getCurrentName());

    refresh();
  }

  private final void deleteEntry(RemoteFileEntry entry, BrowseModel model) throws Exception
  {
    // Folders go through deleteDirectory, which may recurse back here for their contents.
    if(entry.isFolder())
      deleteDirectory(entry, model);
    else
      deleteFile(entry);
  }

  private final void deleteFile(RemoteFileEntry entry) throws Exception
  {
    getConnection().deleteObject(entry.getName());
  }

  private final void deleteDirectory(RemoteFileEntry entry, BrowseModel model) throws Exception
  {
    ObexClient connection = this.getConnection();

    try
    {
      connection.deleteObject(entry.getName());
    }
    catch(Exception e)
    {
      // A folder that cannot be deleted directly is emptied first
      connection.enterFolder(entry.getName());
      model.enter(entry.getName());

      // Each entry inside the folder is deleted through deleteEntry, so nested folders are emptied
      // the same way.
      Vector list = connection.getCurrentFolderListing().getEntries();

      for(int i = 0; i < list.size(); i++)
        deleteEntry((RemoteFileEntry)list.elementAt(i), model);

      // deleteObject takes a bare name, so the connection and model return to the parent before
      // the emptied folder is deleted again.
      connection.goToParentFolder();
      model.goUp();
      connection.deleteObject(entry.getName());
    }
  }

  private final synchronized void setConnection(ObexClient connection)
  {
    this.connection = connection;
  }

  private final void startCommand(int code)
  {
    // Each call starts a new thread. If another is still busy, the new thread returns without
    // running its code.
    new FileActionThread(this, code).start();
  }
}
