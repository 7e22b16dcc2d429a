/* Stand-in for the device platform's key event. */
package jp.co.velralio.dsdk.panel.event;

import java.util.EventObject;

public class KeyEvent extends EventObject
{
  public static final int KEY_PRESSED = 0;
  public static final int KEY_TYPED = 1;
  public static final int KEY_RELEASED = 2;

  /** The code a soft keyboard's key listeners get when it is closed with OK. */
  public static final int KEY_OK = 1000;

  private final int _keyCode;
  private final int _keyType;

  public KeyEvent(Object source, int keyCode, int keyType)
  {
    super(source);
    _keyCode = keyCode;
    _keyType = keyType;
  }

  public int getKeyCode()
  {
    return _keyCode;
  }

  public boolean getKeyPress()
  {
    return _keyType == KEY_PRESSED;
  }

  public int getKeyType()
  {
    return _keyType;
  }
}
