/* Stand-in for the device platform's detection system: keeps the listeners and hands them the device's job reports. */
package jp.co.velralio.dsdk.auth.external;

import java.util.ArrayList;
import java.util.List;

public class DetectionSystem
{
  private static final List _listeners = new ArrayList();

  public static synchronized void addDetectionEventListener(DetectionEventListener listener)
  {
    _listeners.add(listener);
  }

  public static synchronized void removeDetectionEventListener(DetectionEventListener listener)
  {
    _listeners.remove(listener);
  }

  /** Device side: reports one event to every listener, in the caller's thread. */
  public static void send(DetectionEvent event)
  {
    Object[] listeners;
    synchronized (DetectionSystem.class)
    {
      listeners = _listeners.toArray();
    }
    for (int i = 0; i < listeners.length; i++)
    {
      ((DetectionEventListener) listeners[i]).receive(event);
    }
  }
}
