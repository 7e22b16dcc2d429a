package biz.brarorex.ricohmfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/**
 * The logout hard key (88) right after a copy, while the copy screen has the panel (so only the
 * operation panel's key listener hears it): the wait-for-copier screen shows first, then the
 * session is charged and the welcome screen returns.
 */
public class LogoutKeyTest extends DeviceTestSupport
{
  @Test
  public void logoutKeyWaitsForTheCopierAndCharges() throws Exception
  {
    Properties data = data();
    // One second after login the copy screen takes the panel, so the key reaches only the
    // operation panel's listener.
    data.setProperty("device.ext-device.ricoh.account-confirm.auto-switch.seconds", "1");
    startServer(data);
    startDevice("copier-1", new String[0]);
    waitFor("[WelcomeDialog]");
    loginWithPassword("alice", "alice1", "[EnableMFPDialog]");
    waitFor("In front: COPY");
    _device.command("copy 5 1 mono 1");

    // The wait-for-copier text is checked in this command's own output.
    String out = _device.command("key 88");
    assertTrue(out, out.indexOf("Waiting for the copier to finish...") >= 0);
    waitFor("[WelcomeDialog]");
    waitForServerLine("charged 0.10 to alice's personal account for 1 copy");
    // alice's 20.00 less one 0.10 copy.
    assertEquals(19.9, _server.getBalance("alice"), 0.0001);
  }
}
