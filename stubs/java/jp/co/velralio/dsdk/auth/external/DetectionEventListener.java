/* Stand-in for the device platform's detection listener: told of each job the device reports. */
package jp.co.velralio.dsdk.auth.external;

public interface DetectionEventListener
{
  void receive(DetectionEvent event);
}
