/* Stand-in for the device platform's refusal of an external login module: plain checked exception. */
package jp.co.velralio.dsdk.auth;

public class LoginModuleSetException extends Exception
{
  public LoginModuleSetException(String message)
  {
    super(message);
  }
}
