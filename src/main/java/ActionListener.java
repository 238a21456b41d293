/**
 * Receives each discovered BtDevice, then one end-of-inquiry call carrying a type code.
 */
public interface ActionListener
{
  void onDeviceFound(BtDevice device);
  void onInquiryEnded(int discType);
}
