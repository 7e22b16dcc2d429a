package biz.brarorex.ricohmfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * A user with only a personal account logs in with username and password, copies 3 A4 simplex
 * grayscale pages, logs out and is charged for them on the server.
 */
public class UsernamePasswordCopyTest extends DeviceTestSupport
{
  @Test
  public void loginCopyLogoutChargesThePersonalAccount() throws Exception
  {
    Properties data = data();
    // two login modes, so the welcome screen offers the username/password dialog
    data.setProperty("device.system.allowed-auth-modes", "USERNAME_PASSWORD,ID");
    // no automatic switch to the copy application, so Logout stays on the panel
    data.setProperty("device.ext-device.ricoh.account-confirm.auto-switch.seconds", "0");
    // The expected charge comes from the data: 3 pages at price.A4.simplex.mono off alice's
    // balance.
    double balance = Double.parseDouble(data.getProperty("user.alice.balance"));
    double price = Double.parseDouble(data.getProperty("price.A4.simplex.mono"));
    startServer(data);
    startDevice("copier-1", new String[0]);
    waitFor("[WelcomeDialog]");
    waitFor("Welcome to Brarorex Print.");

    command("press Username / Password", "[AuthUsernamePasswordDialog]");
    // Login with no username typed is refused on the device.
    command("press Login", "Username required.");
    command("press OK", "[AuthUsernamePasswordDialog]");
    // The username stays typed after the failure, so only the password is entered again.
    loginWithPassword("alice", "wrong", "Login failed");
    waitFor("The login details are not valid.");
    command("press OK", "[AuthUsernamePasswordDialog]");
    command("press Password", "keyboard:");
    command("type alice1", "[AuthUsernamePasswordDialog]");
    command("press Login", "[EnableMFPDialog]");
    waitFor("Alice Archer (alice)");
    waitFor("Personal Account");
    waitFor("$20.00");

    _device.command("copy 5 1 mono 3");
    // Regex so that 3 followed by a line end matches whatever spacing comes before it, and 30 or
    // 33 do not.
    waitForMatch("Pages:\\s+3\\n");
    command("press Logout", "[WelcomeDialog]");
    waitForServerLine("completed: charged");
    // The tolerance covers floating-point error in the subtraction.
    assertEquals(balance - 3 * price, _server.getBalance("alice"), 0.00001);
  }

  private void waitForMatch(String regex) throws InterruptedException
  {
    Pattern p = Pattern.compile(regex);
    long end = System.currentTimeMillis() + WAIT_MILLIS;
    while (!p.matcher(_device.screen()).find())
    {
      assertTrue("screen never matched '" + regex + "':\n" + _device.screen(), System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }
}
