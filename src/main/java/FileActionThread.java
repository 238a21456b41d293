/**
 * Runs one FileManagerScreen command code on its own thread. Busy is tested and set under the
 * owner's monitor, so a thread started while another is working returns at once and its code is
 * dropped. Codes 187, 50, 52, 80, 82, 53 and 54 call browseSelected, activateSelectedForced,
 * goBack, disconnect, deleteSelected, goRoot and refresh. Other codes do nothing. Busy is cleared
 * and the owner repainted in finally, even after a throw.
 */
final class FileActionThread extends Thread
{
  private int code;
  private final FileManagerScreen owner;

  public FileActionThread(FileManagerScreen owner, int code)
  {
    this.owner = owner;
    this.code = code;
  }

  public final void run()
  {
    synchronized(owner)
    {
      if(owner.isBusy())
        return;

      owner.setBusy(true);
    }

    if(owner.isShown() && owner.isSelected())
      owner.paintBusy(true);

    try
    {
      switch(code)
      {
        case 187:
        {
          owner.browseSelected();
        }
        break;

        case 50:
        {
          owner.activateSelectedForced();
        }
        break;

        case 52:
        {
          owner.goBack();
        }
        break;

        case 80:
        {
          owner.disconnect();
        }
        break;

        case 82:
        {
          owner.deleteSelected();
        }
        break;

        case 53:
        {
          owner.goRoot();
        }
        break;

        case 54:
        {
          owner.refresh();
        }
        break;

        default:
          break;
      }
    }
    finally
    {
      owner.setBusy(false);

      if(owner.isSelected())
        owner.paint(true);
    }
  }
}
