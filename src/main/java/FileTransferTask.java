import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * Transfers files to remote destination in separate thread.
 * Checks for cancellation before each entry.
 * Displays intermediate process status.
 */
public class FileTransferTask extends TransferForm implements Runnable {

   private BrowseModel sourceDir;
   private Object[] entries;
   private BrowseModel currentPath;
   private boolean deleteSource;

   // FileTransferTask -------------------------------------

   public FileTransferTask(MenuCanvas owner, String title,
      int width, int height, ObexClient transferClient) {
      super(owner, title, width, height, transferClient);
   }

   // public ---------------------------------------------------------

   public final boolean startTransfer(boolean delSource,
      BrowseModel sourcePath, Object[] items) {
      // Returns false without starting a thread if the client, the transfer or either argument is
      // missing.
      if (transferClient == null || transfer == null || sourcePath == null || items == null) return false;
      // Tracks the remote folder depth, starting at root each time; every enter below is matched
      // by goUp when a directory completes.
      currentPath = new BrowseModel();
      deleteSource = delSource;
      sourceDir = sourcePath;
      entries = items;
      transfer.reset();
      new Thread(this).start();
      showProgress();
      return true;
   }

   // Runnable --------------------------------------------------------

   // result: 0 failed, 1 cancelled, 2 completed
   public void run() {
      // -1 means no break happened; only then does it become 2 (completed).
      int result = -1;
      showFolder(currentPath.toString());
      getDisplay().repaintAll(true);
      for (int i = 0; i < entries.length; i += 1) {
         if (isCancelled()) {
            result = 1;
            break;
         }
         try {
            // Any false return counts as cancelled (1), including an upload that returned false.
            if (!transferEntry(sourceDir, (FileEntry) entries[i])) {
               result = 1;
               break;
            }
         } catch (SecurityException e) {
            MainScreen.showSecurityError(e);
            result = 0;
            break;
         } catch (Exception e) {
            String transferError = LanguageManager.getInstance().getString("gdbkptu", "upload_error");
            ScrollableList f = new ScrollableList(getDisplay(), AppUtils.exceptionName(e),
               transferError + e.getMessage(), 90, 70, 1, 4);
            showDialog(f);
            result = 0;
            break;
         }
      }
      if (result == -1) result = 2;
      finish(result);

      // On cancel or error inside a directory, the matching goUp never ran, so currentPath still
      // names that folder and the view opens it.
      ServiceLocator.getDataService().startRefresh();
      if (deleteSource) ServiceLocator.getFileService().requestRefresh();
      if (! currentPath.isRoot()) {
         ServiceLocator.getDataService().setSelectedIndex(0);
         ServiceLocator.getDataService().enterPath(currentPath.getPath());
      }
   }

   // private --------------------------------------------------------

   private final boolean transferEntry(BrowseModel sourceDir, FileEntry fe) throws Exception {
      if (fe.isDirectory()) return transferDirectory(sourceDir, fe);
      return transferFile(sourceDir, fe);
   }

   private final boolean transferFile(BrowseModel sourceDir, FileEntry fe) throws Exception {
      if (isCancelled()) return false;
      FileConnection fc = null;
      InputStream is = null;
      String fileName = fe.toString();
      boolean result = false;
      showFileName(fileName);

      try {
         long size;
         try {
            fc = FileConnections.openFileAt(sourceDir,
               fileName, true, deleteSource);
            size = fc.fileSize();
            is = fc.openInputStream();
         } catch (SecurityException e) {
            throw e;
         } catch (Exception e) {
            String openFileError = LanguageManager.getInstance().getString("gdbkptu", "file_open_error");
            throw new Exception(openFileError + e.getMessage());
         }
         result = transferClient.upload(is, fileName, (int) size);
         // The source is deleted only after a successful upload.
         if (deleteSource && result) fc.delete();
         return result;
      } finally {
         AppUtils.closeQuietly(is);
         AppUtils.closeQuietly(fc);
      }
   }

   private final boolean transferDirectory(BrowseModel sourceDir, FileEntry fe) throws Exception {
      if (isCancelled()) return false;
      BrowseModel newPath = new BrowseModel(sourceDir);
      String dirName = fe.toString();
      newPath.enter(dirName);
      // Listing happens before createFolder, so a listing failure leaves no remote folder behind.
      FileListing fl = FileConnections.listDirectory(newPath);

      transferClient.createFolder(dirName);
      currentPath.enter(dirName);
      showFolder(currentPath.toString());

      Vector v = fl.getEntries();
      if (v != null) {
         for (int i = 0; i < v.size(); i += 1) {
            // Returns without goToParentFolder, so the remote session and currentPath stay inside
            // this folder.
            if (isCancelled()) return false;
            if (!transferEntry(newPath, (FileEntry) v.elementAt(i))) return false;
         }
      }

      transferClient.goToParentFolder();
      currentPath.goUp();
      showFolder(currentPath.toString());

      // Reached only when every child transferred, so with deleteSource the children are already
      // gone.
      if (deleteSource) {
         FileConnection fc = null;
         try {
            fc = FileConnections.openFile(newPath, false, true);
            fc.delete();
         } finally {
            AppUtils.closeQuietly(fc);
         }
      }
      return true;
   }

}
