/* Stand-in for the device platform's external login module: the xlet's side of an external counter login. */
package jp.co.velralio.dsdk.auth.external;

import java.util.Map;

import jp.co.velralio.dsdk.auth.LoginException;
import jp.co.velralio.dsdk.auth.Subject;

public interface ExternalLoginModule
{
  void initialize(Subject subject, ExternalCallbackHandler callbackHandler, Map sharedState, Map options);

  boolean login() throws LoginException;

  boolean commit() throws LoginException;

  boolean abort() throws LoginException;

  boolean logout() throws LoginException;
}
