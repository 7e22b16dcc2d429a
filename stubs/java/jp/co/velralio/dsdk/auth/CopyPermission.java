/* Stand-in for the device platform's copy permission: every copy mode, or only the one named (e.g. "MONOCHRO_COPY"). */
package jp.co.velralio.dsdk.auth;

public class CopyPermission
{
  /** null: every copy mode. */
  private final String _type;

  public CopyPermission()
  {
    this(null);
  }

  public CopyPermission(String type)
  {
    _type = type;
  }

  public String getType()
  {
    return _type;
  }
}
