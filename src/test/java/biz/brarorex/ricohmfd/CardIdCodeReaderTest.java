package biz.brarorex.ricohmfd;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.Test;

/**
 * A reader that passes on card numbers cut to their low 16 bits drops a card that is not a number
 * and goes on reading the next.
 */
public class CardIdCodeReaderTest extends CardTestSupport
{
  @Test
  public void cardWithALetterIsDroppedAndTheNextLogsIn() throws Exception
  {
    // createTempFile then delete and mkdirs yields a fresh, uniquely named directory.
    File install = File.createTempFile("install", "");
    install.delete();
    install.mkdirs();
    FileWriter w = new FileWriter(new File(install, "card-reader.properties"));
    // Maps the reader's key to the reader class, so the device picks the 16-bit card reader.
    w.write("ffff,0001=jp.co.velralio.dsdk.usb.core.hid.prox.ProximityCardIDCodeReader\n");
    w.close();
    Properties data = data();
    // 5551234 cut to 16 bits
    data.setProperty("user.carol.card", "46210");
    startServer(data);
    startDevice("copier-1", new String[] {"install=" + install.getAbsolutePath()});
    waitForCardLogin();
    // The card with a letter is dropped and the welcome screen stays. The next swipe must still be
    // read.
    swipe("555123a", "[WelcomeDialog]");
    swipe("5551234", "[EnableMFPDialog]");
    waitFor("Carol Cole (carol)");
  }
}
