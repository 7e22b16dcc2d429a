/* Stand-in for the device platform's soft keyboard open failure (checked, as RicohUtils declares it). */
package jp.co.velralio.dsdk.panel;

public class SoftKeyboardOpenException extends Exception
{
  public SoftKeyboardOpenException(String message)
  {
    super(message);
  }
}
