/*
 * Checks that with only AUTO_LOGIN allowed, pressing Start on the welcome screen opens the copy
 * screen as the kiosk user, and that the server logs the session opening.
 */
package biz.brarorex.ricohmfd;

import java.util.Properties;

import org.junit.Test;

/** With auto-login configured, Start logs the configured user in. */
public class AutoLoginTest extends DeviceTestSupport
{
  @Test
  public void startLogsKioskIn() throws Exception
  {
    Properties data = data();
    data.setProperty("device.system.allowed-auth-modes", "AUTO_LOGIN");
    startServer(data);
    startDevice("copier-1", new String[0]);
    waitFor("[WelcomeDialog]");
    command("press Start", "[EnableMFPDialog]");
    waitFor("Kiosk (kiosk)");
    waitForServerLine("opened for kiosk");
  }
}
