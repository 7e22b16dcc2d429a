/* Stand-in for the device platform's fax receive detection event: the launcher receives no faxes, so it is never sent. */
package jp.co.velralio.dsdk.auth.external;

public class DetectionFaxReceiveEvent extends DetectionEvent
{
  public int getPaperKind()
  {
    return 0;
  }
}
