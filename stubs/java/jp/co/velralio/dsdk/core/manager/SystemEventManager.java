/* Stand-in for the device platform's system event manager: plain in-memory listener list. */
package jp.co.velralio.dsdk.core.manager;

import java.util.Locale;
import java.util.Vector;

public class SystemEventManager
{
  private static final SystemEventManager INSTANCE = new SystemEventManager();

  private final Vector _listeners = new Vector();

  public static SystemEventManager getInstance()
  {
    return INSTANCE;
  }

  public void addListener(SystemEventListener l)
  {
    _listeners.add(l);
  }

  public void removeListener(SystemEventListener l)
  {
    _listeners.remove(l);
  }

  private SystemEventListener[] listeners()
  {
    return (SystemEventListener[]) _listeners.toArray(new SystemEventListener[0]);
  }

  /** For the platform: the application gets (true) or loses (false) the panel. */
  public void firePanelOwner(boolean owner)
  {
    SystemEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++)
    {
      if (owner)
      {
        l[i].askPanelOwner();
      }
      else
      {
        l[i].askPanelRelease();
      }
    }
  }

  /** For the device launcher: the user changes the panel language. */
  public void fireChangeLocale(Locale locale)
  {
    SystemEventListener[] l = listeners();
    for (int i = 0; i < l.length; i++)
    {
      l[i].changeLocale(locale);
    }
  }
}
