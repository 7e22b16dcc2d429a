package biz.brarorex.ricohmfd;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The counter-based device cannot start when the device's SNMP agent does not answer. */
public class SnmpUnreachableStartTest extends DeviceTestSupport
{
  @Test
  public void unreadableCountersStopTheStartWithoutOK() throws Exception
  {
    startServer(data());
    // the agent listens on another loopback address than the one the client reads
    startDevice("copier-1", new String[] { "external-login=false", "device-ip=127.0.0.2" });
    waitFor("Device Configuration Problem");
    command("press OK", "The SNMP page counters could not be read from the device.");
    // No OK button: this problem cannot be dismissed and the start stops here.
    assertTrue(_device.screen(), _device.screen().indexOf("[OK]") < 0);
  }
}
