/*
 * Drives a card login that requires a PIN through the device launcher and checks the server's
 * printed lines. A wrong PIN fails, then the right PIN logs carol in. Swiping again logs her out.
 * A second card, whose user has no PIN, leads to the new-PIN screen, where the PIN is set.
 */
package biz.brarorex.ricohmfd;

import java.util.Properties;

import org.junit.Test;

/** With a card PIN required: a wrong PIN fails, the right one logs in, a user without a PIN sets one. */
public class CardPinTest extends CardTestSupport
{
  protected Properties data() throws Exception
  {
    Properties data = super.data();
    data.setProperty("device.system.auth-card-login-requires-pin", "Y");
    return data;
  }

  @Test
  public void wrongPinFailsRightPinLogsIn() throws Exception
  {
    startServer(data());
    startDevice("copier-1", new String[0]);
    waitForCardLogin();
    swipe("5551234", "keyboard: Enter PIN");
    command("type 9999", "Login failed");
    waitForServerLine("Login with card 5551234: FAILED");
    command("press OK", "[WelcomeDialog]");
    swipe("5551234", "keyboard: Enter PIN");
    command("type 4321", "Carol Cole (carol)");
    waitForServerLine("Login with card 5551234: SUCCESS as carol");
    // The same card swiped while logged in ends the session, so the welcome screen is back before
    // the second card is swiped.
    swipe("5551234", "[WelcomeDialog]");
    swipe("5559999", "New PIN for Card");
    command("press New PIN", "keyboard:");
    command("type 5678", "[PinAssociationDialog]");
    command("press Confirm PIN", "keyboard:");
    command("type 5678", "[PinAssociationDialog]");
    command("press OK", "Dave Dunn (dave)");
    waitForServerLine("PIN set for dave (card 5559999)");
  }
}
