package biz.brarorex.ricohmfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A device that refuses the external login module: the startup reports the configuration problem,
 * OK falls back to the counter-based device, and a session's copies are charged from the SNMP
 * page counters.
 */
public class CounterBasedSessionTest extends DeviceTestSupport
{
  @Test
  public void refusedLoginModuleFallsBackToCountersThatChargeTheSession() throws Exception
  {
    startServer(data());
    // external-login=false makes the device refuse the login module, which the startup reports as
    // a configuration problem.
    startDevice("copier-1", new String[] { "external-login=false" });
    waitFor("Device Configuration Problem");
    waitForServerLine("An error occurred initializing Ricoh device. Name: copier-1. Serial No: E123456789.");
    command("press OK", "[WelcomeDialog]");
    loginWithPassword("alice", "alice1", "[EnableMFPDialog]");
    // each kind of page in its own job, as the counters tell a job's kind only by its difference
    assertTrue(_device.command("copy 5 1 colour 2").startsWith("Copied 2 pages"));
    assertTrue(_device.command("copy 4 1 mono 1").startsWith("Copied 1 pages"));
    command("press Logout", "[WelcomeDialog]");
    waitForServerLine("charged 1.20 to alice's personal account for 3 copy, 0 scan, 0 fax pages");
    // The 1.20 for 3 pages comes off alice's starting 20.00, leaving 18.80.
    assertEquals(18.80, _server.getBalance("alice"), 0.001);
  }
}
