/* Stand-in for the device platform's local directory: the device's in-memory address book, opened with the device's
   administrator account (device settings admin-username / admin-password). */
package jp.co.velralio.dip.devicemanagement;

import devicehost.DeviceSettings;

import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.List;

public class LocalDirectory
{
  /** The address book, shared by every directory of the device. */
  private static final List _users = new ArrayList();
  private static int _lastIndex = 0;

  public void open(PasswordAuthentication auth, int timeout, OpenMode mode) throws DeviceManagementException
  {
    if (!auth.getUserName().equals(DeviceSettings.get("admin-username"))
      || !new String(auth.getPassword()).equals(DeviceSettings.get("admin-password")))
    {
      throw new DeviceManagementException(3, "Authentication failed");
    }
  }

  public void close()
  {
  }

  public UserEntry[] getUsersByName(String name)
  {
    List found = new ArrayList();
    synchronized (_users)
    {
      for (int i = 0; i < _users.size(); i++)
      {
        UserEntry user = (UserEntry) _users.get(i);
        if (name.equals(user.getName()))
        {
          found.add(user);
        }
      }
    }
    return (UserEntry[]) found.toArray(new UserEntry[found.size()]);
  }

  public UserEntry addUser(UserEntry user)
  {
    synchronized (_users)
    {
      user.setIndex(++_lastIndex);
      _users.add(user);
    }
    return user;
  }

  public void deleteUser(UserEntry user)
  {
    synchronized (_users)
    {
      _users.remove(user);
    }
  }

  /** Device side: every entry of the address book. */
  public static UserEntry[] getAllUsers()
  {
    synchronized (_users)
    {
      return (UserEntry[]) _users.toArray(new UserEntry[_users.size()]);
    }
  }
}
