/* Stand-in for the device platform's permission to use other applications on the device: held, not enforced. */
package jp.co.velralio.dsdk.auth;

import java.util.ArrayList;

public class ExtApplicationPermission
{
  private int _applicationNumber;
  private ArrayList _productIds;

  public void setApplicationNumber(int applicationNumber)
  {
    _applicationNumber = applicationNumber;
  }

  /** Newer platforms only; the client looks it up by reflection. */
  public void setProductId(ArrayList productIds)
  {
    _productIds = productIds;
  }
}
