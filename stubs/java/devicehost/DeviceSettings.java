/* Stand-in for the simulated device's own settings: device.properties from the class path, overridden on the launcher's command line. */
package devicehost;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DeviceSettings
{
  private static final Properties SETTINGS = new Properties();

  static
  {
    InputStream in = DeviceSettings.class.getResourceAsStream("/device.properties");
    try
    {
      SETTINGS.load(in);
      in.close();
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Cannot read device.properties: " + e);
    }
  }

  /** The trimmed value, "" when the key is not set. */
  public static String get(String key)
  {
    return SETTINGS.getProperty(key, "").trim();
  }

  public static int getInt(String key)
  {
    return Integer.parseInt(get(key));
  }

  public static boolean getBoolean(String key)
  {
    return Boolean.valueOf(get(key)).booleanValue();
  }

  public static void set(String key, String value)
  {
    SETTINGS.setProperty(key, value);
  }
}
