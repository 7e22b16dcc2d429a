package biz.brarorex.ricohmfd;

import org.junit.Test;

/** A known card logs its user in; a swipe while logged in logs out. */
public class CardLoginTest extends CardTestSupport
{
  @Test
  public void cardLogsInAndSwipeAgainLogsOut() throws Exception
  {
    startServer(data());
    startDevice("copier-1", new String[0]);
    waitForCardLogin();
    swipe("5551234", "[EnableMFPDialog]");
    waitFor("Carol Cole (carol)");
    waitForServerLine("Login with card 5551234: SUCCESS as carol");
    // The same card swiped while logged in logs carol out, which completes the session's
    // transaction.
    swipe("5551234", "[WelcomeDialog]");
    waitForServerLine("Transaction 1 completed");
  }
}
