package biz.brarorex.ricohmfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/**
 * A restricted user who can pay for 2 A4 pages copies 3: the external counter stops the device
 * after 2, the enabled screen says the session was terminated, OK logs out and the 2 are charged.
 */
public class ZeroStopTest extends DeviceTestSupport
{
  @Test
  public void creditRunningOutStopsTheDeviceAndChargesWhatWasCopied() throws Exception
  {
    Properties data = data();
    // no switch to the copy screen, so the xlet keeps the panel
    data.setProperty("device.ext-device.ricoh.account-confirm.auto-switch.seconds", "0");
    startServer(data);
    startDevice("copier-1", new String[0]);
    waitFor("[WelcomeDialog]");
    loginWithPassword("ken", "ken1", "[EnableMFPDialog]");

    String copied = _device.command("copy 5 1 mono 3");
    // ken's credit covers 2 pages, so the third is not made.
    assertTrue(copied, copied.startsWith("Copy stopped after 2 of 3 pages"));
    waitFor("Your credit ran out after 2 pages, so the session was terminated.");
    // After the stop, further copies are refused until the session is closed.
    String refused = _device.command("copy 5 1 mono 1");
    assertTrue(refused, refused.startsWith("Copy refused"));

    command("press OK", "[WelcomeDialog]");
    waitForServerLine("charged 0.20 to ken's personal account for 2 copy");
    // The 2 pages at 0.20 use up all of ken's credit, leaving 0.
    assertEquals(0.0, _server.getBalance("ken"), 0.0001);
  }
}
