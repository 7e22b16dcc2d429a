/*
 * Starts the device with no saved settings, fills in and saves the first-run screen, and expects
 * the startup screen to show the server. The port comes from freePort, so no server answers there.
 */
package biz.brarorex.ricohmfd;

import static org.junit.Assert.assertTrue;

import biz.brarorex.extdevice.client.ServerConnection;

import java.io.File;

import org.junit.Test;

/** The xlet starts through Client, on its first run shows its settings and reaches the startup screen. */
public class ClientStartupTest extends DeviceTestSupport
{
  @Test
  public void firstRunSettingsLeadToStartupScreenThatKeepsTrying() throws Exception
  {
    int port = freePort();
    _home = File.createTempFile("device-home", "");
    // Deleting the temp file leaves a path with no folder behind it, so the device opens its
    // first-run settings screen.
    _home.delete();
    _device = devicehost.Device.start(new String[] { "home=" + _home.getAbsolutePath() });
    waitFor("[ConfigDialog]");
    command("press Server Name", "keyboard:");
    command("type 127.0.0.1", "[ConfigDialog]");
    command("press Server Port", "keyboard:");
    command("type " + port, "[ConfigDialog]");
    command("press Device Name", "keyboard:");
    command("type copier-1", "[ConfigDialog]");
    command("press Save", "[StartupDialog]");
    waitFor("127.0.0.1");
    try
    {
      // Nothing listens on the port, so this must throw a network error; getting past it fails the
      // test.
      new ServerConnection("127.0.0.1", port);
      assertTrue("connected to nothing", false);
    }
    catch (ServerConnection.ConnectionException e)
    {
      assertTrue(e.isNetworkError());
    }
  }
}
