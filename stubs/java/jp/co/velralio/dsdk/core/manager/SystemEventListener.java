/* Stand-in for the device platform's system event listener: only the events the device launcher sends. */
package jp.co.velralio.dsdk.core.manager;

import java.util.Locale;

public interface SystemEventListener
{
  /** The application is brought back to the front. */
  boolean askPanelOwner();

  /** Another application takes the panel. */
  boolean askPanelRelease();

  void changeLocale(Locale locale);
}
