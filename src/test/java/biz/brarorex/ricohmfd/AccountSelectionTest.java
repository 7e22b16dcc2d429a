package biz.brarorex.ricohmfd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A user picks a shared account from the short list; the copies are charged to it, not to the user. */
public class AccountSelectionTest extends DeviceTestSupport
{
  @Test
  public void copiesAreChargedToTheChosenSharedAccount() throws Exception
  {
    startServer(data());
    startDevice("copier-1", new String[0]);
    waitFor("[Login]");
    loginWithPassword("erin", "erin1", "[AccountSelectionShortListDialog]");
    waitFor("[Marketing]");
    command("press Sales", "[EnableMFPDialog]");
    waitFor("Sales");
    command("copy 5 1 mono 3", "Pages:");
    _device.command("key 88");
    // Waits for the server to log the charge before balances are read, so the assertions do not
    // race the completion.
    waitForServerLine("completed: charged 0.30 to shared account 'Sales'");
    // 99.70 is 0.30 below 100.00, i.e. exactly one charge of 0.30.
    assertEquals(99.70, _server.getBalance("sales"), 0.001);
    // The user's own balance must be untouched, as the session was charged to the shared account.
    assertEquals(12.00, _server.getBalance("erin"), 0.001);
  }
}
