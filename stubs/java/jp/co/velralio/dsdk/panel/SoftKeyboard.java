/* Stand-in for the device platform's soft keyboard: plain in-memory replacement, no drawing. */
package jp.co.velralio.dsdk.panel;

import java.util.Vector;

import jp.co.velralio.dsdk.panel.event.KeyEvent;
import jp.co.velralio.dsdk.panel.event.KeyListener;
import jp.co.velralio.dsdk.system.SysEventManager;

/**
 * A full-screen keyboard over the application's windows. One is open at a time; a newer one
 * replaces the older. When the user closes it, its key listeners get keyPressed with the keyboard
 * as the event source, and getStrdata() gives the text (null when cancelled).
 */
public class SoftKeyboard
{
  private static SoftKeyboard s_open;

  private final String _prompt;
  private final boolean _password;
  private String _strdata;
  private final Vector _keyListeners = new Vector();

  public SoftKeyboard(Window parent, Text prompt, String text, int maxLength, Language language,
      boolean password)
  {
    _prompt = prompt.toString();
    _strdata = text;
    _password = password;
  }

  public void addKeyListener(KeyListener l)
  {
    _keyListeners.add(l);
  }

  /** Fails while another application has the panel. */
  public void show() throws SoftKeyboardOpenException
  {
    if (!SysEventManager.getInstance().isXletInFront())
    {
      throw new SoftKeyboardOpenException("The application does not own the panel");
    }
    synchronized (SoftKeyboard.class)
    {
      s_open = this;
    }
  }

  public String getStrdata()
  {
    return _strdata;
  }

  /** For the device launcher: the open keyboard, or null. */
  public static synchronized SoftKeyboard getOpen()
  {
    return s_open;
  }

  /** For the device launcher: one line describing the open keyboard. */
  public String toString()
  {
    return _prompt + ": " + (_password ? "(password)" : "\"" + _strdata + "\"");
  }

  /** For the device launcher: the user enters text (null: cancel) and closes the keyboard. */
  public void close(String text)
  {
    synchronized (SoftKeyboard.class)
    {
      if (s_open == this)
      {
        s_open = null;
      }
    }
    _strdata = text;
    KeyListener[] listeners = (KeyListener[]) _keyListeners.toArray(new KeyListener[0]);
    for (int i = 0; i < listeners.length; i++)
    {
      listeners[i].keyPressed(new KeyEvent(this, KeyEvent.KEY_OK, KeyEvent.KEY_PRESSED));
    }
  }
}
