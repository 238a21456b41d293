/*
 * Copies remote items into a local folder on a worker thread while the inherited progress form
 * shows each folder and file. startTransfer copies the given paths, resets the progress, starts
 * the thread and shows progress. run() first moves the remote session to the source folder when
 * that differs from the current one, then copies each entry: files stream into local files, and
 * folders are created locally, entered remotely and copied recursively. Afterwards the remote
 * folder is put back and the result reported; when moving, each remote item is deleted once it has
 * been copied.
 */
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * Transfers remote files to a local folder in separate thread.
 * Checks for cancellation before each entry.
 * Displays intermediate process status.
 */
public class DownloadTask extends TransferForm implements Runnable {

   /**
    * Remote folder to return to after the transfer, or null when the items are in the current one.
    */
   private BrowseModel remoteDir;
   private BrowseModel sourceDir;
   private Object[] entries;
   private BrowseModel targetDir;
   private boolean deleteSource;
   /**
    * Number of remote folders entered by transferDirectory and not yet left, used to climb back
    * after an interrupted run.
    */
   private int depth;

   // DownloadTask -------------------------------------

   public DownloadTask(MenuCanvas owner, String title,
      int width, int height, ObexClient transferClient) {
      super(owner, title, width, height, transferClient);
   }

   // public ---------------------------------------------------------

   /**
    * @param remoteCwd current folder of the remote session, null = the source folder
    * @param delSource true = move (delete the remote items once copied)
    * @param remoteSrc remote folder holding the items, null = the current one
    * @param items RemoteFileEntry items to copy
    * @param localDest local folder to copy them into
    */
   public final boolean startTransfer(BrowseModel remoteCwd, boolean delSource,
      BrowseModel remoteSrc, Object[] items, BrowseModel localDest) {
      // Nothing starts and false is returned when the client, the progress object, the destination
      // or the items are missing.
      if (transferClient == null || transfer == null || localDest == null || items == null) return false;
      // The models are copied, so later changes by the caller don't reach the worker thread.
      remoteDir = (remoteCwd != null) ? new BrowseModel(remoteCwd) : null;
      sourceDir = (remoteSrc != null) ? new BrowseModel(remoteSrc) : null;
      deleteSource = delSource;
      targetDir = new BrowseModel(localDest);
      entries = items;
      depth = 0;
      transfer.reset();
      new Thread(this).start();
      showProgress();
      return true;
   }

   // Runnable --------------------------------------------------------

   // result: 0 failed, 1 cancelled, 2 completed
   public void run() {
      int result = -1;
      // The remote folder is switched only when both folders are given and differ; otherwise the
      // items are read from the current folder.
      boolean sourceElsewhere = remoteDir != null && sourceDir != null && !remoteDir.equals(sourceDir);
      showFolder(targetDir.toString());
      try {
         if (sourceElsewhere) changeFolder(sourceDir);
         for (int i = 0; i < entries.length; i += 1) {
            if (isCancelled()) {
               result = 1;
               break;
            }
            // A false from an entry means cancellation or a download that did not complete, and
            // both are reported as cancelled.
            if (!transferEntry(targetDir, (RemoteFileEntry) entries[i])) {
               result = 1;
               break;
            }
         }
      } catch (SecurityException e) {
         MainScreen.showSecurityError(e);
         result = 0;
      } catch (Exception e) {
         showError(e);
         result = 0;
      }
      // back to the folder the remote screen shows
      try {
         if (sourceElsewhere) {
            changeFolder(remoteDir);
         } else {
            // Without a folder switch, the remote session climbs out of every folder an
            // interrupted recursion left it in.
            for (; depth > 0; depth -= 1) transferClient.goToParentFolder();
         }
      } catch (Exception e) {
         // The error is shown only if the failure above has not already shown one, and any failure
         // to restore turns the result into failed.
         if (result != 0) showError(e);
         result = 0;
      }
      // A result still at -1 means every entry was copied, so it counts as completed.
      if (result == -1) result = 2;
      finish(result);

      ServiceLocator.getFileService().requestRefresh();
      if (deleteSource) ServiceLocator.getDataService().startRefresh();
   }

   // private --------------------------------------------------------

   private final void showError(Exception e) {
      String transferError = LanguageManager.getInstance().getString("gclfr", "read_message");
      ScrollableList f = new ScrollableList(getDisplay(), AppUtils.exceptionName(e),
         transferError + e.getMessage(), 90, 70, 1, 4);
      showDialog(f);
   }

   /**
    * Sets the remote current folder: the root, then each folder of the path.
    */
   private final void changeFolder(BrowseModel path) throws Exception {
      transferClient.goToRootFolder();
      String[] names = AppUtils.splitString(path.getPath().substring(8), '/');
      for (int i = 0; i < names.length; i += 1) {
         if (names[i].length() > 0) transferClient.enterFolder(names[i]);
      }
   }

   private final boolean transferEntry(BrowseModel targetDir, RemoteFileEntry fe) throws Exception {
      if (fe.isFolder()) return transferDirectory(targetDir, fe);
      return transferFile(targetDir, fe);
   }

   private final boolean transferFile(BrowseModel targetDir, RemoteFileEntry fe) throws Exception {
      if (isCancelled()) return false;
      FileConnection fc = null;
      OutputStream os = null;
      String fileName = fe.getName();
      boolean result = false;
      showFileName(fileName);

      try {
         try {
            fc = FileConnections.openFileAt(targetDir, fileName, true, true);
            // An existing local file is truncated to empty and overwritten, not appended to.
            if (fc.exists()) fc.truncate(0);
            else fc.create();
            os = fc.openOutputStream();
         } catch (SecurityException e) {
            throw e;
         } catch (Exception e) {
            String openFileError = LanguageManager.getInstance().getString("gdbkptu", "file_open_error");
            throw new Exception(openFileError + e.getMessage());
         }
         result = transferClient.download(os, fileName, (int) fe.getSize());
         os.flush();
      } finally {
         AppUtils.closeQuietly(os);
         AppUtils.closeQuietly(fc);
      }
      // The remote file is deleted only when moving and only after its download succeeded.
      if (deleteSource && result) transferClient.deleteObject(fileName);
      return result;
   }

   private final boolean transferDirectory(BrowseModel targetDir, RemoteFileEntry fe) throws Exception {
      if (isCancelled()) return false;
      BrowseModel newPath = new BrowseModel(targetDir);
      String dirName = fe.getName();
      newPath.enter(dirName);

      FileConnection fc = null;
      try {
         // The trailing "/" opens the local path as a folder, so it can be created when missing.
         fc = FileConnections.openFileAt(targetDir, dirName + "/", true, true);
         if (!fc.exists()) fc.mkdir();
      } finally {
         AppUtils.closeQuietly(fc);
      }

      transferClient.enterFolder(dirName);
      // depth rises as soon as the remote folder is entered, so an early return still leaves a
      // count run() can climb back by.
      depth += 1;
      showFolder(newPath.toString());

      FolderListing fl = transferClient.getCurrentFolderListing();
      Vector v = (fl != null) ? fl.getEntries() : null;
      if (v != null) {
         for (int i = 0; i < v.size(); i += 1) {
            if (isCancelled()) return false;
            if (!transferEntry(newPath, (RemoteFileEntry) v.elementAt(i))) return false;
         }
      }

      transferClient.goToParentFolder();
      depth -= 1;
      showFolder(targetDir.toString());

      // When moving, the remote folder is deleted only after all its entries were copied and its
      // own items deleted.
      if (deleteSource) transferClient.deleteObject(dirName);
      return true;
   }

}
