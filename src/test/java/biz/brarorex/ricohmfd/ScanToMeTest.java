package biz.brarorex.ricohmfd;

import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/**
 * With scan-to-me on and the device's admin credentials kept from an earlier admin login, a user's
 * session puts a scan-to-me entry with the user's email in the device's address book; Logout removes it.
 */
public class ScanToMeTest extends DeviceTestSupport
{
  protected void runtimeConfig(Properties p)
  {
    // The admin credentials an earlier admin login keeps, which the address book changes use.
    p.setProperty("admin-username", "admin");
    p.setProperty("admin-password", "password");
  }

  @Test
  public void sessionAddsTheEntryAndLogoutRemovesIt() throws Exception
  {
    Properties data = data();
    data.setProperty("device.ext-device.ricoh.scan-to-me.enabled", "Y");
    // no automatic switch to the copy application, so Logout stays on the panel
    data.setProperty("device.ext-device.ricoh.account-confirm.auto-switch.seconds", "0");
    startServer(data);
    startDevice("copier-1", new String[0]);
    waitFor("[WelcomeDialog]");

    loginWithPassword("alice", "alice1", "[EnableMFPDialog]");
    waitForAddressBook("Scan to Me <alice@example.com>", true);

    command("press Logout", "[WelcomeDialog]");
    // Only the email is checked after Logout, so any entry left with it fails, whatever its name.
    waitForAddressBook("alice@example.com", false);
  }

  private void waitForAddressBook(String text, boolean present) throws InterruptedException
  {
    long end = System.currentTimeMillis() + WAIT_MILLIS;
    String book;
    // Loops while presence differs from the wanted one, so the same method waits for adding and
    // for removal.
    while ((book = _device.command("addressbook")).indexOf(text) >= 0 != present)
    {
      assertTrue("address book " + (present ? "never showed" : "still shows") + " '" + text + "':\n" + book,
        System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }
}
