/*
 * Allows only ID login, so bob's ID, which has no PIN, leads to the new-PIN screen. The test sends
 * a mismatched confirmation first, then a matching one. It reads the PIN back from the same
 * Properties object given to startServer, so the assertions expect the server to write the stored
 * PIN into it.
 */
package biz.brarorex.ricohmfd;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

/** A user without a PIN sets one on the new-PIN screen (mismatch first), is logged in, and the next login takes it. */
public class NewPinTest extends DeviceTestSupport
{
  @Test
  public void bobSetsPinAndLogsInWithIt() throws Exception
  {
    Properties data = data();
    data.setProperty("device.system.allowed-auth-modes", "ID");
    startServer(data);
    startDevice("copier-1", new String[0]);
    waitFor("[WelcomeDialog]");
    command("press ID Number", "keyboard: ID Number");
    command("type 1002", "[WelcomeDialog]");
    command("press Login", "[PinAssociationDialog]");
    command("press New PIN", "keyboard: New PIN");
    command("type 5555", "[PinAssociationDialog]");
    command("press Confirm PIN", "keyboard: Confirm PIN");
    command("type 5556", "[PinAssociationDialog]");
    command("press OK", "PINs do not match");
    // After the mismatch the stored PIN is still empty, so the refused attempt saved nothing.
    assertEquals("", data.getProperty("user.bob.pin"));
    command("press OK", "[PinAssociationDialog]");
    command("press Confirm PIN", "keyboard: Confirm PIN");
    command("type 5555", "[PinAssociationDialog]");
    command("press OK", "[EnableMFPDialog]");
    waitFor("Bob Baker (bob)");
    assertEquals("5555", data.getProperty("user.bob.pin"));

    // Logging in again with the new PIN checks that the server kept the PIN it stored.
    command("press Logout", "[WelcomeDialog]");
    command("press ID Number", "keyboard: ID Number");
    command("type 1002", "[WelcomeDialog]");
    command("press PIN", "keyboard: PIN");
    command("type 5555", "[WelcomeDialog]");
    command("press Login", "[EnableMFPDialog]");
    waitFor("Bob Baker (bob)");
  }
}
