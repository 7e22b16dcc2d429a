/* Stand-in for the device platform's action event. */
package jp.co.velralio.dsdk.panel.event;

import java.util.EventObject;

public class ActionEvent extends EventObject
{
  public ActionEvent(Object source)
  {
    super(source);
  }
}
