/* Stand-in for the device platform's operation panel (hard keys): plain in-memory replacement. */
package jp.co.velralio.dsdk.panel;

import java.util.Vector;

import jp.co.velralio.dsdk.panel.event.KeyEvent;
import jp.co.velralio.dsdk.panel.event.KeyListener;

public class OperationPanel
{
  private static final OperationPanel INSTANCE = new OperationPanel();

  private final Vector _keyListeners = new Vector();

  public static OperationPanel getInstance()
  {
    return INSTANCE;
  }

  public void addKeyListener(KeyListener l)
  {
    _keyListeners.add(l);
  }

  public void removeKeyListener(KeyListener l)
  {
    _keyListeners.remove(l);
  }

  /** For the device launcher: a hard key goes down. */
  public void pressKey(int code)
  {
    KeyListener[] listeners = (KeyListener[]) _keyListeners.toArray(new KeyListener[0]);
    for (int i = 0; i < listeners.length; i++)
    {
      listeners[i].keyPressed(new KeyEvent(this, code, KeyEvent.KEY_PRESSED));
    }
  }
}
