/* Stand-in for the device platform's failure to get the panel (checked: Controller catches it). */
package jp.co.velralio.dsdk.system;

public class GetOwnerShipException extends Exception
{
  public GetOwnerShipException(String message)
  {
    super(message);
  }
}
