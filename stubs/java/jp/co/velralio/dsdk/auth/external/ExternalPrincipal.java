/* Stand-in for the device platform's external login principal: the user id of a login. */
package jp.co.velralio.dsdk.auth.external;

public class ExternalPrincipal
{
  private String _userId;

  public String getUserId()
  {
    return _userId;
  }

  public void setUserId(String userId)
  {
    _userId = userId;
  }
}
