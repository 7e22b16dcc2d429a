/*
 * Logs nina in at a release station and presses Print All. The server must answer NO_CREDIT and
 * leave her balance at 0.50. After OK, Poster.pdf is still listed and no release line was printed.
 */
package biz.brarorex.ricohmfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/** A restricted user whose held jobs cost more than her credit presses Print All: nothing is released. */
public class PrintReleaseAllNoCreditTest extends DeviceTestSupport
{
  @Test
  public void printAllWithoutEnoughCreditReleasesNothing() throws Exception
  {
    Properties data = data();
    data.setProperty("device.system.device-function", "COPIER,RELEASE_STATION");
    startServer(data);
    startDevice("release-2", new String[0]);
    waitFor("[WelcomeDialog]");
    // A release-station login opens the held-job list, so one of her documents is the text waited
    // for.
    loginWithPassword("nina", "nina1", "Letter.docx");
    command("press Print All", "You have insufficient credit to print all jobs.");
    waitForServerLine("Release of all jobs for nina: NO_CREDIT");
    assertEquals(0.50, _server.getBalance("nina"), 0.0001);
    command("press OK", "[PrintReleaseJobsDialog]");
    assertTrue(_device.screen(), _device.screen().indexOf("Poster.pdf") >= 0);
    assertTrue(_server.getLines().toString(), _server.getLines().toString().indexOf("Released job") < 0);
  }
}
