/* Stand-in for the device platform's print detection event: the launcher prints nothing, so it is never sent. */
package jp.co.velralio.dsdk.auth.external;

public class DetectionPrinterEvent extends DetectionEvent
{
}
