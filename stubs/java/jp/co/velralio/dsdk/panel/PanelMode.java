/* Stand-in for the device platform's panel mode: read from the dsdk.panel.size property the launcher sets. */
package jp.co.velralio.dsdk.panel;

/**
 * "WVGA" is 800 x 480; the small "uWVGA" panel is 480 x 272.
 */
public class PanelMode
{
  public static String getPanelMode()
  {
    return System.getProperty("dsdk.panel.size", "WVGA");
  }

  public static int getDisplayWidth()
  {
    return getPanelMode().equals("uWVGA") ? 480 : 800;
  }

  public static int getDisplayHeight()
  {
    return getPanelMode().equals("uWVGA") ? 272 : 480;
  }
}
