package biz.brarorex.ricohmfd;

import org.junit.Test;

/** Pressing a disabled shared account shows "account disabled" and opens no session on it. */
public class DisabledAccountTest extends DeviceTestSupport
{
  @Test
  public void disabledAccountIsRefused() throws Exception
  {
    startServer(data());
    startDevice("copier-1", new String[0]);
    waitFor("[Login]");
    // erin's account list marks Archive as disabled.
    loginWithPassword("erin", "erin1", "[Archive (disabled)]");
    command("press Archive (disabled)", "This account is disabled.");
    // OK returns to the short account list, where another account can be picked.
    command("press OK", "[AccountSelectionShortListDialog]");
    command("press Marketing", "[EnableMFPDialog]");
    // the first transaction of the server is the one on Marketing: none was opened on Archive
    waitForServerLine("Transaction 1 opened for erin on shared account 'Marketing'");
  }
}
