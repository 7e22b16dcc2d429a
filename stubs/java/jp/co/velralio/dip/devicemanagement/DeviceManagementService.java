/* Stand-in for the device platform's device management service: hands out the device's local directory. */
package jp.co.velralio.dip.devicemanagement;

public class DeviceManagementService
{
  public static DeviceManagementService createLocal(String productId)
  {
    return new DeviceManagementService();
  }

  public LocalDirectory getLocalDirectory()
  {
    return new LocalDirectory();
  }
}
