/* Stand-in for the device platform's fax send detection event: one sent fax, count pages to sendCount destinations. */
package jp.co.velralio.dsdk.auth.external;

public class DetectionFaxSendEvent extends DetectionEvent
{
  private final int _sendCount;
  private final int _sendTime;

  public DetectionFaxSendEvent(String userId, LineTypeName lineType, int sendCount, int sendTime, int count)
  {
    _userId = userId;
    _lineType = lineType;
    _sendCount = sendCount;
    _sendTime = sendTime;
    _count = count;
  }

  public int getSendCount()
  {
    return _sendCount;
  }

  public int getSendTime()
  {
    return _sendTime;
  }
}
