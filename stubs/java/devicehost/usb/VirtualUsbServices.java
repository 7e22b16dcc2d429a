/* Stand-in for the device platform's javax.usb implementation (its USB stack): a root hub holding
 * the one virtual card reader. Named in stubs/resources/javax.usb.properties. */
package devicehost.usb;

import java.util.Collections;
import java.util.List;

import javax.usb.UsbConfiguration;
import javax.usb.UsbControlIrp;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbHub;
import javax.usb.UsbPort;
import javax.usb.UsbServices;
import javax.usb.UsbStringDescriptor;
import javax.usb.event.UsbDeviceListener;
import javax.usb.event.UsbServicesListener;

public class VirtualUsbServices implements UsbServices
{
  private final UsbHub _rootHub = new RootHub();

  public UsbHub getRootUsbHub()
  {
    return _rootHub;
  }

  /** The virtual reader is never attached or detached later, so there are no events to send. */
  public void addUsbServicesListener(UsbServicesListener listener)
  {
  }

  public void removeUsbServicesListener(UsbServicesListener listener)
  {
  }

  /**
   * Version and description queries throw here, while javax.usb implementations return these
   * strings.
   */
  public String getApiVersion() { throw new UnsupportedOperationException(); }
  public String getImpVersion() { throw new UnsupportedOperationException(); }
  public String getImpDescription() { throw new UnsupportedOperationException(); }

  private static class RootHub extends Device implements UsbHub
  {
    public boolean isUsbHub()
    {
      return true;
    }

    public List getAttachedUsbDevices()
    {
      return Collections.singletonList(VirtualCardReader.READER);
    }

    public byte getNumberOfPorts() { throw new UnsupportedOperationException(); }
    public List getUsbPorts() { throw new UnsupportedOperationException(); }
    public UsbPort getUsbPort(byte number) { throw new UnsupportedOperationException(); }
    /**
     * The port queries and isRootUsbHub throw here, although a javax.usb root hub answers true to
     * isRootUsbHub.
     */
    public boolean isRootUsbHub() { throw new UnsupportedOperationException(); }
  }

  /** The UsbDevice members nobody calls, shared by the root hub and the reader. */
  abstract static class Device implements UsbDevice
  {
    /**
     * Every member here throws UnsupportedOperationException, so the reader and root hub answer
     * only through the methods they override, where a javax.usb device implements them all.
     */
    public UsbPort getParentUsbPort() { throw new UnsupportedOperationException(); }
    public String getManufacturerString() { throw new UnsupportedOperationException(); }
    public String getSerialNumberString() { throw new UnsupportedOperationException(); }
    public String getProductString() { throw new UnsupportedOperationException(); }
    public Object getSpeed() { throw new UnsupportedOperationException(); }
    public List getUsbConfigurations() { throw new UnsupportedOperationException(); }
    public UsbConfiguration getUsbConfiguration(byte number) { throw new UnsupportedOperationException(); }
    public boolean containsUsbConfiguration(byte number) { throw new UnsupportedOperationException(); }
    public byte getActiveUsbConfigurationNumber() { throw new UnsupportedOperationException(); }
    public UsbConfiguration getActiveUsbConfiguration() { throw new UnsupportedOperationException(); }
    public boolean isConfigured() { throw new UnsupportedOperationException(); }
    public UsbDeviceDescriptor getUsbDeviceDescriptor() { throw new UnsupportedOperationException(); }
    public UsbStringDescriptor getUsbStringDescriptor(byte index) { throw new UnsupportedOperationException(); }
    public String getString(byte index) { throw new UnsupportedOperationException(); }
    public void syncSubmit(UsbControlIrp irp) { throw new UnsupportedOperationException(); }
    public void asyncSubmit(UsbControlIrp irp) { throw new UnsupportedOperationException(); }
    public void syncSubmit(List irps) { throw new UnsupportedOperationException(); }
    public void asyncSubmit(List irps) { throw new UnsupportedOperationException(); }
    public UsbControlIrp createUsbControlIrp(byte type, byte request, short value, short index) { throw new UnsupportedOperationException(); }
    public void addUsbDeviceListener(UsbDeviceListener listener) { throw new UnsupportedOperationException(); }
    public void removeUsbDeviceListener(UsbDeviceListener listener) { throw new UnsupportedOperationException(); }
  }
}
