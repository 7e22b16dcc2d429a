package biz.brarorex.ricohmfd;

import org.junit.Test;

/** An unknown card is associated with a user by username and password; its next swipe logs that user in. */
public class CardAssociationTest extends CardTestSupport
{
  @Test
  public void unknownCardIsAssociatedThenLogsIn() throws Exception
  {
    startServer(data());
    startDevice("copier-1", new String[0]);
    waitForCardLogin();
    swipe("5550000", "[CardAssociationYesNoDialog]");
    command("press Next", "[CardAssociationUsernamePasswordDialog]");
    command("press Username", "keyboard:");
    command("type alice", "[alice");
    command("press Password", "keyboard:");
    // The password is shown as asterisks, never in clear.
    command("type alice1", "[******");
    command("press Associate", "Card associated with user alice");
    // Checks that the server stored the association before the card is used again.
    waitForServerLine("Association of card 5550000 with alice: SUCCESS");
    command("press OK", "[WelcomeDialog]");
    // The same card now logs the user in directly, with no association dialog.
    swipe("5550000", "Alice Archer (alice)");
    waitForServerLine("Login with card 5550000: SUCCESS as alice");
  }
}
