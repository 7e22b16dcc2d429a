package biz.brarorex.ricohmfd;

import org.junit.Test;

/** Registration under a name the server's data gives to another device is refused on the startup screen. */
public class DuplicateDeviceNameTest extends DeviceTestSupport
{
  @Test
  public void startupShowsTheRefusal() throws Exception
  {
    // other-devices in the server's data
    startServer(data());
    // The server's data gives this name to another device, so the registration is refused.
    startDevice("Library Copier", new String[0]);
    waitFor("The device name Library Copier is already used by another device.");
    waitForServerLine("refused: DUPLICATE_NAME");
  }
}
