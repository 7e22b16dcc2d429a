package biz.brarorex.ricohmfd;

import static org.junit.Assert.assertTrue;

import appserver.AppServer;
import devicehost.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;

/**
 * Starts the application server stand-in and the device launcher with Client, as a user would,
 * and reads the panel. One device per JVM: each test class runs in its own fork.
 */
public abstract class DeviceTestSupport
{
  /**
   * Every wait in these tests gives up after this many milliseconds.
   */
  protected static final long WAIT_MILLIS = 30000L;

  protected AppServer _server;
  protected Device _device;
  protected File _home;

  /** The server's default data file, to be changed by a test before startServer. */
  protected Properties data() throws Exception
  {
    return AppServer.loadData(null);
  }

  protected void startServer(Properties data) throws Exception
  {
    // Port 0 lets the server pick a free port; startDevice reads it back with getPort.
    _server = AppServer.start(0, data);
  }

  /** Lets a test add to the runtime settings (runtime-config.properties) the device starts with. */
  protected void runtimeConfig(Properties p)
  {
  }

  /**
   * Starts Client on the device, configured as if the first-run settings were saved with this
   * device name; extra launcher settings (key=value) may follow.
   */
  protected void startDevice(String deviceName, String[] settings) throws Exception
  {
    // A home folder that already exists keeps its settings and files, so a second start in the
    // same test takes up where the first left off.
    if (_home == null)
    {
      _home = File.createTempFile("device-home", "");
      // The temp file only reserves a unique name; a folder takes its place.
      _home.delete();
      _home.mkdirs();
      Properties p = new Properties();
      p.setProperty("config-version", "1");
      p.setProperty("unique-name", deviceName);
      p.setProperty("server-name", "127.0.0.1");
      // startServer must run first: the port comes from the running server.
      p.setProperty("server-port", String.valueOf(_server.getPort()));
      runtimeConfig(p);
      FileOutputStream out = new FileOutputStream(new File(_home, "runtime-config.properties"));
      p.store(out, null);
      out.close();
    }
    // a free port for the device's SNMP agent, so test runs beside each other do not meet
    List args = new ArrayList();
    args.add("snmp-port=" + freePort());
    args.add("home=" + _home.getAbsolutePath());
    args.addAll(Arrays.asList(settings));
    _device = Device.start((String[]) args.toArray(new String[args.size()]));
  }

  /** A port no one listens on now. */
  protected static int freePort() throws Exception
  {
    ServerSocket free = new ServerSocket(0);
    int port = free.getLocalPort();
    free.close();
    return port;
  }

  protected void waitFor(String text)
  {
    assertTrue("screen never showed '" + text + "':\n" + _device.screen(),
      _device.waitForScreen(text, WAIT_MILLIS));
  }

  /** Runs a launcher command, then waits for the text. */
  protected void command(String line, String expected)
  {
    _device.command(line);
    waitFor(expected);
  }

  /** Polls the server's printed lines for one containing the text. */
  protected void waitForServerLine(String text) throws InterruptedException
  {
    long end = System.currentTimeMillis() + WAIT_MILLIS;
    while (System.currentTimeMillis() < end)
    {
      // All lines printed so far are searched each time, so a line printed earlier in the test
      // matches too.
      if (_server.getLines().toString().indexOf(text) >= 0)
      {
        return;
      }
      Thread.sleep(100);
    }
    assertTrue("server never printed '" + text + "': " + _server.getLines(), false);
  }

  /** Logs in on the welcome screen with user name and password, then waits for the text. */
  protected void loginWithPassword(String user, String password, String expected)
  {
    command("press Username", "keyboard:");
    command("type " + user, "[" + user + "]");
    command("press Password", "keyboard:");
    // No wait after the password: the expected text after Login confirms both entries.
    _device.command("type " + password);
    command("press Login", expected);
  }

  @After
  public void stopAll()
  {
    if (_device != null)
    {
      // Null when a test has already quit the device itself.
      _device.quit();
    }
    if (_server != null)
    {
      _server.stop();
    }
  }
}
