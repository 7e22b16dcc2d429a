/* Stand-in for the device platform's address book entry. */
package jp.co.velralio.dip.devicemanagement;

public class UserEntry
{
  private int _index;
  private String _name;
  private String _mailAddress;
  private String _keyDisplayName;
  private boolean _destination;

  public int getIndex()
  {
    return _index;
  }

  void setIndex(int index)
  {
    _index = index;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public void setMailAddress(String mailAddress)
  {
    _mailAddress = mailAddress;
  }

  public void setKeyDisplayName(String keyDisplayName)
  {
    _keyDisplayName = keyDisplayName;
  }

  public void setDestination(boolean destination)
  {
    _destination = destination;
  }

  public String toString()
  {
    return _index + ": " + _name + " <" + _mailAddress + "> key \"" + _keyDisplayName + "\"" + (_destination ? " (destination)" : "");
  }
}
