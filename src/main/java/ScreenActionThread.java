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
    if(owner.isBusy())
      return;

    owner.setBusy(true);

    if(owner.isVisible() && owner.needsRefresh())
      owner.setSuspended(true);

    switch(code)
    {
      case 18:
      {
        FileBrowser.runOpenSelected(owner);
      }
      break;

      case 21:
      {
        FileBrowser.runOpenSelectedEdit(owner);
      }
      break;

      case 20:
      {
        FileBrowser.runPaste(owner);
      }
      break;

      case 48:
      {
        FileBrowser.runShowRootList(owner);
      }
      break;

      case 170:
      {
        FileBrowser.runDelete(owner);
      }
      break;

      case 30:
      {
        FileBrowser.runRefreshRoot(owner);
      }
      break;

      case 19:
      {
        FileBrowser.runRefresh(owner);
      }
      break;

      default:
        break;
    }

    owner.setBusy(false);

    if(owner.needsRefresh())
      owner.setRefreshPending(true);
  }
}
