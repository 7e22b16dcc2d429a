package biz.brarorex.ricohmfd;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

/** With a short inactivity timeout an idle session logs itself out and is charged. */
public class InactivityLogoutTest extends DeviceTestSupport
{
  @Test
  public void idleSessionLogsOutAndIsCharged() throws Exception
  {
    Properties data = data();
    data.setProperty("device.system.inactivity-timeout-secs", "10");
    // no switch to the copy screen: while another application has the panel nobody is logged out
    data.setProperty("device.ext-device.ricoh.account-confirm.auto-switch.seconds", "0");
    startServer(data);
    startDevice("copier-1", new String[0]);
    waitFor("[WelcomeDialog]");
    loginWithPassword("alice", "alice1", "[EnableMFPDialog]");
    // No input after the copy: the 10 s timeout has to end the session.
    _device.command("copy 5 1 mono 1");

    // The 30 s wait is longer than the 10 s timeout.
    waitFor("[WelcomeDialog]");
    waitForServerLine("charged 0.10 to alice's personal account for 1 copy");
    // alice's 20.00 less one 0.10 copy.
    assertEquals(19.9, _server.getBalance("alice"), 0.0001);
  }
}
