/* Stand-in for the device platform's panel window: plain in-memory replacement, no drawing. */
package jp.co.velralio.dsdk.panel;

import java.util.Vector;

import jp.co.velralio.dsdk.panel.event.KeyEvent;
import jp.co.velralio.dsdk.panel.event.KeyListener;

/**
 * A window owned by another window. show() puts it on top of the panel (it never blocks, modal or
 * not); dispose() closes it and the windows it owns. The open windows are kept in one list, top
 * last; everything that reads or changes that list synchronizes on it.
 */
public class Window extends Container
{
  private static final Vector OPEN = new Vector();

  private final Window _owner;
  private final Vector _ownedWindows = new Vector();
  private final Vector _keyListeners = new Vector();

  Window(Window owner)
  {
    _owner = owner;
  }

  public Window getOwner()
  {
    return _owner;
  }

  /** The owner, as the panel sees it. */
  public Container getParent()
  {
    return _owner;
  }

  public Window[] getOwnedWindows()
  {
    return (Window[]) _ownedWindows.toArray(new Window[0]);
  }

  public void show() throws WindowOpenException
  {
    synchronized (OPEN)
    {
      if (_owner != null && !_owner._ownedWindows.contains(this))
      {
        _owner._ownedWindows.add(this);
      }
      OPEN.remove(this);
      OPEN.add(this);
    }
  }

  public void dispose()
  {
    Window[] owned = getOwnedWindows();
    for (int i = 0; i < owned.length; i++)
    {
      owned[i].dispose();
    }
    synchronized (OPEN)
    {
      OPEN.remove(this);
      if (_owner != null)
      {
        _owner._ownedWindows.remove(this);
      }
    }
  }

  /** True while the window is open on the panel. */
  public boolean isValid()
  {
    return OPEN.contains(this);
  }

  public void addKeyListener(KeyListener l)
  {
    _keyListeners.add(l);
  }

  public void removeKeyListener(KeyListener l)
  {
    _keyListeners.remove(l);
  }

  /** For the device launcher: the open windows, top last. */
  public static Window[] getOpenWindows()
  {
    return (Window[]) OPEN.toArray(new Window[0]);
  }

  /** For the device launcher: a hard key goes down, types and comes up. */
  public void pressKey(int code)
  {
    KeyListener[] listeners = (KeyListener[]) _keyListeners.toArray(new KeyListener[0]);
    for (int i = 0; i < listeners.length; i++)
    {
      listeners[i].keyPressed(new KeyEvent(this, code, KeyEvent.KEY_PRESSED));
    }
    for (int i = 0; i < listeners.length; i++)
    {
      listeners[i].keyTyped(new KeyEvent(this, code, KeyEvent.KEY_TYPED));
    }
    for (int i = 0; i < listeners.length; i++)
    {
      listeners[i].keyReleased(new KeyEvent(this, code, KeyEvent.KEY_RELEASED));
    }
  }
}
