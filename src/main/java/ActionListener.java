public interface ActionListener
{
  void onItemChosen(BtDevice device);
  void onCommand(int command);
}
