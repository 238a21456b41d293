/**
 * Runs one FileBrowser action code on its own thread. Busy is tested and set together under the
 * owner's monitor, so a second thread exits without acting while one is working. Codes 18, 21, 20,
 * 48, 170, 30 and 19 call the matching static run method of FileBrowser; other codes do nothing.
 * Busy is cleared and the owner repainted in finally, even after an exception.
 */
final class ScreenActionThread extends Thread
{
  private int code;
  private final FileBrowser owner;

  public ScreenActionThread(FileBrowser owner, int code)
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
        case 18:
        {
          FileBrowser.runOpenSelectedEdit(owner);
        }
        break;

        case 21:
        {
          FileBrowser.runRefresh(owner);
        }
        break;

        case 20:
        {
          FileBrowser.runShowRootList(owner);
        }
        break;

        case 48:
        {
          FileBrowser.runDelete(owner);
        }
        break;

        case 170:
        {
          FileBrowser.runOpenSelected(owner);
        }
        break;

        case 30:
        {
          FileBrowser.runPaste(owner);
        }
        break;

        case 19:
        {
          FileBrowser.runGoBack(owner);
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
