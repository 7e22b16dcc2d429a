/* Stand-in for the device platform's login subject: the principals and public credentials of one login. */
package jp.co.velralio.dsdk.auth;

import java.util.HashSet;
import java.util.Set;

public class Subject
{
  private final Set _principals = new HashSet();
  private final Set _publicCredentials = new HashSet();

  public Set getPrincipals()
  {
    return _principals;
  }

  public Set getPublicCredentials()
  {
    return _publicCredentials;
  }
}
