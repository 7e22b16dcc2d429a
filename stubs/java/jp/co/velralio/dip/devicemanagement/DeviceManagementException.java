/* Stand-in for the device platform's device management failure with its error code (2 busy, 3 authentication failed). */
package jp.co.velralio.dip.devicemanagement;

public class DeviceManagementException extends Exception
{
  private final int _errorCode;

  public DeviceManagementException(int errorCode, String message)
  {
    super(message);
    _errorCode = errorCode;
  }

  public int getErrorCode()
  {
    return _errorCode;
  }
}
