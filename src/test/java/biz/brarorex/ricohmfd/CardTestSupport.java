package biz.brarorex.ricohmfd;

import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.Properties;

/** Card logins: the server allows CARD beside username/password and the welcome text asks to swipe. */
public abstract class CardTestSupport extends DeviceTestSupport
{
  protected Properties data() throws Exception
  {
    Properties data = super.data();
    data.setProperty("device.system.allowed-auth-modes", "USERNAME_PASSWORD,CARD");
    // without a custom welcome text the welcome screen gives its own instructions
    data.remove("message.welcome-text");
    return data;
  }

  /**
   * Waits for the welcome screen to ask for a card and for the client's startup thread to end: it
   * turns card login on just after showing that screen, and a swipe before then is dropped.
   */
  protected void waitForCardLogin() throws InterruptedException
  {
    waitFor("Please swipe your card");
    // One deadline is shared by all startup threads, not one per thread.
    long end = System.currentTimeMillis() + WAIT_MILLIS;
    for (Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext();)
    {
      Thread t = (Thread) i.next();
      if (t.getName().startsWith("startup-"))
      {
        // Math.max keeps the timeout at 1 ms or more: join(0) would wait forever once the deadline
        // has passed.
        t.join(Math.max(1, end - System.currentTimeMillis()));
        assertTrue("the client's startup never ended", !t.isAlive());
      }
    }
  }

  /** Swipes the card on the device's reader, again while the client has not opened it yet, then waits for the text. */
  protected void swipe(String card, String expected) throws InterruptedException
  {
    long end = System.currentTimeMillis() + WAIT_MILLIS;
    // The launcher gives this answer until the client has opened the reader; the swipe is repeated
    // every 100 ms until it is taken.
    while (_device.command("card " + card).indexOf("not in use by the client") >= 0)
    {
      assertTrue("the client never opened the card reader", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
    // Called only after the swipe was taken, so the text comes from this swipe.
    waitFor(expected);
  }
}
