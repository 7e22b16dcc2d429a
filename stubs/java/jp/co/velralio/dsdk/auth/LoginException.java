/* Stand-in for the device platform's login failure: plain checked exception. */
package jp.co.velralio.dsdk.auth;

public class LoginException extends Exception
{
  public LoginException(String message)
  {
    super(message);
  }
}
