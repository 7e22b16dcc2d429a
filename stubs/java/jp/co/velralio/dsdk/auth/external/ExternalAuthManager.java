/* Stand-in for the device platform's external authentication manager: takes the external login module only when the device
   is set up for an external counter (device setting external-login). */
package jp.co.velralio.dsdk.auth.external;

import devicehost.DeviceSettings;

import jp.co.velralio.dsdk.auth.LoginModuleSetException;

public class ExternalAuthManager
{
  public static void addExternalLoginModule(ExternalLoginModule module, byte loginType) throws LoginModuleSetException
  {
    if (!DeviceSettings.getBoolean("external-login"))
    {
      throw new LoginModuleSetException("The device does not take an external counter");
    }
  }

  public static void removeExternalLoginModule(ExternalLoginModule module, byte loginType) throws LoginModuleSetException
  {
  }
}
