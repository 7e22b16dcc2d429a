/* Stand-in for the device platform's application switching: plain in-memory record of the front application. */
package jp.co.velralio.dsdk.system;

import jp.co.velralio.dsdk.core.manager.SystemEventManager;

/**
 * Knows which application has the panel. When the xlet goes behind another application its
 * system event listeners get askPanelRelease; when it comes back they get askPanelOwner.
 */
public class SysEventManager
{
  private static final SysEventManager INSTANCE = new SysEventManager();

  private String _xletProductId;
  private String _front;

  public static SysEventManager getInstance()
  {
    return INSTANCE;
  }

  /** For the device launcher: the xlet's product ID; the xlet starts in front. */
  public synchronized void setXletProductId(String productId)
  {
    _xletProductId = productId;
    _front = productId;
  }

  /**
   * Brings the application with this product ID to the front. Another application cannot take
   * the panel while the panel release is locked.
   */
  public void requestVisibleXlet(String productId)
    throws GetOwnerShipException, GetOwnerShipResultException
  {
    boolean wasXlet;
    boolean isXlet;
    synchronized (this)
    {
      if (productId.equals(_front))
      {
        return;
      }
      isXlet = productId.equals(_xletProductId);
      if (!isXlet && LockMachineState.getInstance().isPanelReleaseLocked())
      {
        throw new GetOwnerShipException("Panel release is locked");
      }
      wasXlet = _front.equals(_xletProductId);
      _front = productId;
    }
    System.out.println("In front: " + getFrontDescription());
    if (wasXlet || isXlet)
    {
      SystemEventManager.getInstance().firePanelOwner(isXlet);
    }
  }

  /** For the platform and the device launcher. */
  public synchronized boolean isXletInFront()
  {
    return _front.equals(_xletProductId);
  }

  /** For the device launcher: which application is in front. */
  public synchronized String getFrontDescription()
  {
    return isXletInFront() ? "xlet " + _front : _front + " (xlet in background)";
  }
}
