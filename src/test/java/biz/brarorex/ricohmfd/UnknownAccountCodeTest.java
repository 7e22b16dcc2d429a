package biz.brarorex.ricohmfd;

import org.junit.Test;

/** A code-only user types a code no account has: "account not found", then the code entry again. */
public class UnknownAccountCodeTest extends DeviceTestSupport
{
  @Test
  public void unknownCodeIsNotFoundAndAsksAgain() throws Exception
  {
    startServer(data());
    startDevice("copier-1", new String[0]);
    waitFor("[Login]");
    loginWithPassword("grace", "grace1", "keyboard: Enter account code");
    // No account has code 555.
    command("type 555", "Account not found");
    command("press OK", "keyboard: Enter account code");
    // 100 is the code of Sales, so the session opens on that account.
    command("type 100", "[EnableMFPDialog]");
    waitFor("Sales");
    waitForServerLine("Transaction 1 opened for grace on shared account 'Sales'");
  }
}
