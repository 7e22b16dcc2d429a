/* Stand-in for the device platform's jp.co.velralio.dsdk.util.usb.JavaxUsbUtil, working on the
 * virtual USB stack in devicehost.usb. */
package jp.co.velralio.dsdk.util.usb;

import java.util.List;

import javax.usb.UsbEndpoint;
import javax.usb.UsbInterface;
import javax.usb.UsbPipe;

public class JavaxUsbUtil
{
  /**
   * Aborts the pending submissions on the interface's open pipes, so a thread blocked in
   * syncSubmit returns. The pipes stay open.
   */
  public static void reset(UsbInterface usbInterface)
  {
    List endpoints = usbInterface.getUsbEndpoints();
    for (int i = 0; i < endpoints.size(); i++)
    {
      UsbPipe pipe = ((UsbEndpoint) endpoints.get(i)).getUsbPipe();
      if (pipe.isOpen())
      {
        pipe.abortAllSubmissions();
      }
    }
  }
}
