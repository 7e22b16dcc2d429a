package biz.brarorex.ricohmfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/** A release station user opens one held job and prints it: the server charges its cost and the list drops it. */
public class PrintReleaseOneJobTest extends DeviceTestSupport
{
  @Test
  public void releasedJobIsChargedAndLeavesTheList() throws Exception
  {
    Properties data = data();
    data.setProperty("device.system.device-function", "COPIER,RELEASE_STATION");
    startServer(data);
    startDevice("release-1", new String[0]);
    waitFor("[WelcomeDialog]");
    loginWithPassword("mike", "mike1", "[PrintReleaseJobsDialog]");
    waitFor("Invoice 2041.docx");
    // The button's label holds more than the document name, so it is read from the screen.
    command("press " + jobButton("Invoice 2041.docx"), "[PrintReleaseConfirmDialog]");
    waitFor("PC-MIKE");
    // After Print the list shows again, with the other job still in it.
    command("press Print", "Travel form.pdf");
    waitForServerLine("Released job 2 'Invoice 2041.docx'");
    assertEquals(9.80, _server.getBalance("mike"), 0.0001);
    assertTrue(_device.screen(), _device.screen().indexOf("Invoice 2041.docx") < 0);
  }

  /** @return the label of the job's button on the screen. */
  private String jobButton(String document)
  {
    String screen = _device.screen();
    // The label starts just after "button: [" and runs to the next "]" at a line end.
    int start = screen.indexOf("button: [" + document) + "button: [".length();
    return screen.substring(start, screen.indexOf("]\n", start));
  }
}
