package biz.brarorex.ricohmfd;

import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/**
 * A printer error read over SNMP shows in a release-station screen's footer until only a state the
 * client does not report (low paper, the high bit of the first byte) is left.
 */
public class PrinterErrorFooterTest extends DeviceTestSupport
{
  /** Longer than the footer's 4 s SNMP poll: a set error shows again within it. */
  private static final long QUIET_MILLIS = 5000L;

  protected Properties data() throws Exception
  {
    Properties data = super.data();
    data.setProperty("device.system.device-function", "COPIER,RELEASE_STATION");
    return data;
  }

  @Test
  public void jammedShowsInTheFooterAndClearsAtLowPaper() throws Exception
  {
    startServer(data());
    startDevice("copier-1", new String[0]);
    waitFor("[WelcomeDialog]");
    loginWithPassword("mike", "mike1", "[PrintReleaseJobsDialog]");
    command("printer-error jammed", "label: Paper jammed");
    // Low paper alone is not reported, so the footer must empty.
    _device.command("printer-error lowPaper");
    // cleared once the footer stays empty for longer than a poll
    long end = System.currentTimeMillis() + WAIT_MILLIS;
    // lastSeen is when an error text was last on screen; the loop ends once 5 s pass without one.
    long lastSeen = System.currentTimeMillis();
    while (System.currentTimeMillis() - lastSeen < QUIET_MILLIS)
    {
      assertTrue("the footer kept showing the error", System.currentTimeMillis() < end);
      String screen = _device.screen();
      // Either error text still showing restarts the quiet period.
      if (screen.indexOf("Paper jammed") >= 0 || screen.indexOf("Out of paper") >= 0)
      {
        lastSeen = System.currentTimeMillis();
      }
      Thread.sleep(100);
    }
  }
}
