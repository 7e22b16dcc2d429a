/* Stand-in for the device platform's credential: the function permissions granted to a login. */
package jp.co.velralio.dsdk.auth;

import java.util.ArrayList;
import java.util.List;

public class Credential
{
  private final List _functionPermissions = new ArrayList();

  public void addFunctionPermissions(Object permission)
  {
    _functionPermissions.add(permission);
  }

  /** The device reads these to decide which jobs the login may run. */
  public List getFunctionPermissions()
  {
    return _functionPermissions;
  }
}
