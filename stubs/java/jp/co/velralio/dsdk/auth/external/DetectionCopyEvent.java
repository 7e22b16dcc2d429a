/* Stand-in for the device platform's copy detection event: one printed page (count 1), with its paper size code, side and colour mode. */
package jp.co.velralio.dsdk.auth.external;

public class DetectionCopyEvent extends DetectionEvent
{
  public DetectionCopyEvent(String userId, int paperSize, DuplexModeName duplexMode, ColorModeName colorMode, int count)
  {
    _userId = userId;
    _paperSize = paperSize;
    _duplexMode = duplexMode;
    _colorMode = colorMode;
    _count = count;
  }
}
