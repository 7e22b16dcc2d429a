/* Stand-in for the device platform's xlet state change failure (checked). */
package jp.co.velralio.dsdk.xlet;

public class XletStateChangeException extends Exception
{
  public XletStateChangeException(String message)
  {
    super(message);
  }
}
