/* Stand-in for the device itself: starts an xlet on the in-memory platform and reads the operator's commands from standard input. */
package devicehost;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * java devicehost.DeviceLauncher [xlet class] [key=value ...]
 * Commands, one a line, each followed by the screen: show, press &lt;label&gt;, type [text],
 * key &lt;code&gt;, locale &lt;tag&gt;, front &lt;productId&gt;|xlet, copy|scan|fax ..., addressbook,
 * card &lt;number&gt;, printer-error [state], quit.
 */
public class DeviceLauncher
{
  public static void main(String[] args) throws Exception
  {
    Device device = Device.start(args);
    System.out.println(device.screen());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    boolean quit = false;
    while (!quit && (line = in.readLine()) != null)
    {
      if (line.trim().length() == 0)
      {
        continue;
      }
      quit = line.trim().equals("quit");
      System.out.println(device.command(line));
    }
    if (!quit)
    {
      device.quit();
    }
    System.exit(0);
  }
}
