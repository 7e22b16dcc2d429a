package biz.brarorex.ricohmfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The program quits during a session with copies; started again with the same home folder, it
 * charges those copies at startup from the files it kept, and removes them.
 */
public class UnfinishedSessionRecoveryTest extends DeviceTestSupport
{
  @Test
  public void copiesOfASessionCutShortAreChargedAtTheNextStart() throws Exception
  {
    startServer(data());
    startDevice("copier-1", new String[0]);
    waitFor("[WelcomeDialog]");
    loginWithPassword("alice", "alice1", "[EnableMFPDialog]");
    _device.command("copy 5 1 mono 2");
    File txn = new File(_home, "copier-txn");
    File jobs = new File(_home, "copy-job-status-v4");
    // The client keeps the open session and its copy jobs in these files in the home folder.
    assertTrue(txn.exists() && jobs.exists());

    _device.quit();
    // Null so the stop after the test does not quit this device again.
    _device = null;
    // Nothing is charged yet: the copies are charged only at the next start.
    assertEquals(20.0, _server.getBalance("alice"), 0.0001);

    // _home is kept, so this start finds the files left behind.
    startDevice("copier-1", new String[0]);
    waitFor("[WelcomeDialog]");
    waitForServerLine("charged 0.20 to alice's personal account for 2 copy");
    assertEquals(19.8, _server.getBalance("alice"), 0.0001);
    assertFalse(txn.exists() || jobs.exists());
  }
}
