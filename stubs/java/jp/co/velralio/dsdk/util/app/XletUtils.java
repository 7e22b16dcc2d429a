/* Stand-in for the device platform's application switching helpers. */
package jp.co.velralio.dsdk.util.app;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.dsdk.system.GetOwnerShipException;
import jp.co.velralio.dsdk.system.GetOwnerShipResultException;
import jp.co.velralio.dsdk.system.SysEventManager;
import jp.co.velralio.dsdk.xlet.XletContext;

public class XletUtils
{
  /** The device has one application of each type; its product ID is the type's name. */
  public static List getShortcuts(XletContext ctx, AppType type)
  {
    List result = new ArrayList();
    result.add(new Shortcut(type._productId));
    return result;
  }

  public static void switchDisplay(XletContext ctx, Shortcut shortcut)
    throws GetOwnerShipException, GetOwnerShipResultException
  {
    SysEventManager.getInstance().requestVisibleXlet(shortcut._productId);
  }
}
