package biz.brarorex.ricohmfd;

import java.util.Properties;

import org.junit.Test;

/** ID and PIN login on the ID screen, with the ID typed masked: empty ID, wrong PIN, then the title-bar Login. */
public class IdPinLoginTest extends DeviceTestSupport
{
  @Test
  public void idAndPinLogAliceIn() throws Exception
  {
    Properties data = data();
    data.setProperty("device.system.allowed-auth-modes", "USERNAME_PASSWORD,ID");
    // Y shows the typed ID as stars on its button.
    data.setProperty("device.system.auth-mask-id-number", "Y");
    startServer(data);
    startDevice("copier-1", new String[0]);
    waitFor("[WelcomeDialog]");
    // the title bar holds Login, then Cancel
    command("press ID Number", "[AuthIDAndPinDialog]\nlabel: Enter ID Number\nbutton: [Login]\nbutton: [Cancel]");
    // Login with no ID typed is refused on the device.
    command("press Login", "ID required");
    command("press OK", "[AuthIDAndPinDialog]");
    command("press ID Number", "keyboard: ID Number: (password)");
    // Masked: the ID's button shows four stars for 1001, not the digits.
    command("type 1001", "button: [ID Number]\nbutton: [****]");
    command("press PIN", "keyboard: PIN");
    command("type 9999", "[AuthIDAndPinDialog]");
    command("press Login", "Login failed");
    waitForServerLine("Login with ID 1001: FAILED");
    command("press OK", "[AuthIDAndPinDialog]");
    // The ID stays typed after the failure; only the PIN is entered again.
    command("press PIN", "keyboard: PIN");
    command("type 1234", "[AuthIDAndPinDialog]");
    command("press Login", "[EnableMFPDialog]");
    waitFor("Alice Archer (alice)");
    waitForServerLine("Login with ID 1001: SUCCESS as alice");
  }
}
