package biz.brarorex.ricohmfd;

import static org.junit.Assert.assertTrue;

import devicehost.GlobalScanServer;

import java.util.Properties;

import org.junit.Test;

/**
 * With GlobalScan NX sign-on on, a login signs the user in at GlobalScan NX with the domain and the
 * home directory made from the template; logout signs them out.
 */
public class GlobalScanSignOnTest extends DeviceTestSupport
{
  @Test
  public void loginSignsOnWithTheExpandedHomeDirectory() throws Exception
  {
    Properties data = data();
    data.setProperty("device.ext-device.ricoh.global-scan-nx-sso.enabled", "Y");
    data.setProperty("device.ext-device.ricoh.global-scan-nx-sso.domain", "CORP");
    // %username% takes the login name: for mike, \\fs\home\mike.
    data.setProperty("device.ext-device.ricoh.global-scan-nx-sso.home-dir-template", "\\\\fs\\home\\%username%");
    // 0 turns off the switch to the copy screen, so Logout stays on the panel.
    data.setProperty("device.ext-device.ricoh.account-confirm.auto-switch.seconds", "0");
    startServer(data);
    startDevice("copier-1", new String[0]);
    waitForGlobalScan();
    waitFor("[WelcomeDialog]");

    loginWithPassword("mike", "mike1", "[EnableMFPDialog]");
    waitForSignedIn("userName=mike email=mike@example.com domain=CORP homeDirectory=\\\\fs\\home\\mike");

    command("press Logout", "[WelcomeDialog]");
    // null: nobody is signed in any more.
    waitForSignedIn(null);
  }

  /** GlobalScan NX's port is fixed: while another device on this machine holds it, tries again. */
  private void waitForGlobalScan() throws InterruptedException
  {
    // Four times the usual wait, as another device's test may hold the port for its whole run.
    long end = System.currentTimeMillis() + 4 * WAIT_MILLIS;
    while (!GlobalScanServer.start())
    {
      assertTrue("port 51443 stays taken", System.currentTimeMillis() < end);
      Thread.sleep(200);
    }
  }

  /** Also waits for the client's sign-on thread to end: a Logout before it has ended does not sign out. */
  private void waitForSignedIn(String expected) throws InterruptedException
  {
    long end = System.currentTimeMillis() + WAIT_MILLIS;
    String signedIn;
    // String.valueOf turns null into "null", so waiting for no sign-in compares like any other
    // value.
    while (!String.valueOf(signedIn = GlobalScanServer.signedIn()).equals(String.valueOf(expected)) || signingOn())
    {
      assertTrue("GlobalScan NX has " + signedIn + ", not " + expected, System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  private static boolean signingOn()
  {
    // Ten spare slots, as threads may start between activeCount and enumerate, which drops those
    // that do not fit.
    Thread[] threads = new Thread[Thread.activeCount() + 10];
    int n = Thread.enumerate(threads);
    for (int i = 0; i < n; i++)
    {
      if (threads[i].getName().startsWith("gsnx-login-"))
      {
        return true;
      }
    }
    return false;
  }
}
