/* Stand-in for the device platform's scan detection event: one scan job with its page count. */
package jp.co.velralio.dsdk.auth.external;

public class DetectionScannerEvent extends DetectionEvent
{
  public DetectionScannerEvent(String userId, int scanSize, ColorModeName colorMode, int count)
  {
    _userId = userId;
    _paperSize = scanSize;
    _colorMode = colorMode;
    _count = count;
  }

  public int getScanSize()
  {
    return _paperSize;
  }
}
