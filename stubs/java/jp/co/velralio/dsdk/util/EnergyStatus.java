/* Stand-in for the device platform's energy saver control: prints the wake-up for the operator. */
package jp.co.velralio.dsdk.util;

public class EnergyStatus
{
  private static final EnergyStatus INSTANCE = new EnergyStatus();

  public static EnergyStatus getInstance()
  {
    return INSTANCE;
  }

  /** Wakes the device from stand-by. */
  public void setStbyOpeOn()
  {
    System.out.println("(device awake)");
  }
}
