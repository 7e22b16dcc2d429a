/* Stand-in for the device platform's machine information: answers from the device settings. */
package jp.co.velralio.dsdk.system;

import devicehost.DeviceSettings;

public class SystemInfo
{
  /** Only "dsdk.machine.serialcode" is known; other keys give null. */
  public String getProperty(String key)
  {
    if (key.equals("dsdk.machine.serialcode"))
    {
      return DeviceSettings.get("serial-number");
    }
    return null;
  }
}
