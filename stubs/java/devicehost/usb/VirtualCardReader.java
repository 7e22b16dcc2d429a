/* Stand-in for a USB card reader (a device): a HID keyboard-style reader on the virtual root hub
 * whose interrupt IN endpoint 0x81 hands out the key reports of the card numbers swiped at the
 * launcher. */
package devicehost.usb;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.usb.UsbAbortException;
import javax.usb.UsbClaimException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbConfigurationDescriptor;
import javax.usb.UsbConst;
import javax.usb.UsbControlIrp;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbEndpointDescriptor;
import javax.usb.UsbException;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfaceDescriptor;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbIrp;
import javax.usb.UsbNotClaimedException;
import javax.usb.UsbNotOpenException;
import javax.usb.UsbPipe;
import javax.usb.event.UsbPipeListener;
import javax.usb.util.UsbUtil;

public class VirtualCardReader extends VirtualUsbServices.Device
{
  /** stubs/install/card-reader.properties maps these ids (as hex, ffff,0001) to a reader class. */
  static final short VENDOR_ID = (short) 0xffff;
  static final short PRODUCT_ID = 0x0001;
  static final short BCD_DEVICE = 0x0100;

  static final VirtualCardReader READER = new VirtualCardReader();

  private final Pipe _pipe = new Pipe();
  private final Endpoint _endpoint = new Endpoint();
  private final Interface _interface = new Interface();
  private final Configuration _configuration = new Configuration();
  private final Descriptor _descriptor = new Descriptor();

  private VirtualCardReader()
  {
  }

  /**
   * Queues one HID keyboard report per character (usage 0x04-0x1d for letters, with left shift
   * for capitals, 0x1e-0x27 for 1-9 and 0) and then Enter (0x28), as a keyboard-style reader
   * sends a card. Only while the client has the reader's pipe open; otherwise the swipe is lost.
   */
  public static String swipe(String cardNumber)
  {
    if (cardNumber == null || !cardNumber.matches("[0-9A-Za-z]+"))
    {
      return "card: give the card number (digits and letters), e.g. card 1234";
    }
    if (!READER._pipe.queue(cardNumber))
    {
      return "card reader: not in use by the client, card " + cardNumber + " ignored";
    }
    return "card reader: card " + cardNumber + " swiped";
  }

  public boolean isUsbHub()
  {
    return false;
  }

  public UsbConfiguration getActiveUsbConfiguration()
  {
    return _configuration;
  }

  public UsbDeviceDescriptor getUsbDeviceDescriptor()
  {
    return _descriptor;
  }

  private class Descriptor implements UsbDeviceDescriptor
  {
    public short idVendor()
    {
      return VENDOR_ID;
    }

    public short idProduct()
    {
      return PRODUCT_ID;
    }

    public short bcdDevice()
    {
      return BCD_DEVICE;
    }

    public String toString()
    {
      return "Virtual card reader\nidVendor 0x" + UsbUtil.toHexString(VENDOR_ID) + "\nidProduct 0x"
        + UsbUtil.toHexString(PRODUCT_ID) + "\nbcdDevice 0x" + UsbUtil.toHexString(BCD_DEVICE);
    }

    /**
     * Only the ids and bcdDevice are answered here; the other descriptor fields throw
     * UnsupportedOperationException, where a javax.usb device descriptor returns their values.
     */
    public short bcdUSB() { throw new UnsupportedOperationException(); }
    public byte bDeviceClass() { throw new UnsupportedOperationException(); }
    public byte bDeviceSubClass() { throw new UnsupportedOperationException(); }
    public byte bDeviceProtocol() { throw new UnsupportedOperationException(); }
    public byte bMaxPacketSize0() { throw new UnsupportedOperationException(); }
    public byte iManufacturer() { throw new UnsupportedOperationException(); }
    public byte iProduct() { throw new UnsupportedOperationException(); }
    public byte iSerialNumber() { throw new UnsupportedOperationException(); }
    public byte bNumConfigurations() { throw new UnsupportedOperationException(); }
    public byte bLength() { throw new UnsupportedOperationException(); }
    public byte bDescriptorType() { throw new UnsupportedOperationException(); }
  }

  private class Configuration implements UsbConfiguration
  {
    public UsbInterface getUsbInterface(byte number)
    {
      return number == 0 ? _interface : null;
    }

    public boolean isActive() { throw new UnsupportedOperationException(); }
    public List getUsbInterfaces() { throw new UnsupportedOperationException(); }
    public boolean containsUsbInterface(byte number) { throw new UnsupportedOperationException(); }
    public UsbDevice getUsbDevice() { throw new UnsupportedOperationException(); }
    public UsbConfigurationDescriptor getUsbConfigurationDescriptor() { throw new UnsupportedOperationException(); }
    public String getConfigurationString() { throw new UnsupportedOperationException(); }
  }

  private class Interface implements UsbInterface
  {
    private boolean _claimed = false;

    public synchronized void claim() throws UsbException
    {
      if (_claimed)
      {
        throw new UsbClaimException("interface 0 is already claimed");
      }
      _claimed = true;
    }

    public synchronized void release()
    {
      // Releasing an interface that is not claimed just clears the flag here, while javax.usb's
      // release throws an exception in that case.
      _claimed = false;
    }

    public synchronized boolean isClaimed()
    {
      return _claimed;
    }

    public List getUsbEndpoints()
    {
      return Collections.singletonList(_endpoint);
    }

    /**
     * Claiming with a UsbInterfacePolicy throws here, unlike javax.usb, where this overload claims
     * the interface under that policy.
     */
    public void claim(UsbInterfacePolicy policy) { throw new UnsupportedOperationException(); }
    public boolean isActive() { throw new UnsupportedOperationException(); }
    public int getNumSettings() { throw new UnsupportedOperationException(); }
    public byte getActiveSettingNumber() { throw new UnsupportedOperationException(); }
    public UsbInterface getActiveSetting() { throw new UnsupportedOperationException(); }
    public UsbInterface getSetting(byte number) { throw new UnsupportedOperationException(); }
    public boolean containsSetting(byte number) { throw new UnsupportedOperationException(); }
    public List getSettings() { throw new UnsupportedOperationException(); }
    public UsbEndpoint getUsbEndpoint(byte address) { throw new UnsupportedOperationException(); }
    public boolean containsUsbEndpoint(byte address) { throw new UnsupportedOperationException(); }
    public UsbConfiguration getUsbConfiguration() { throw new UnsupportedOperationException(); }
    public UsbInterfaceDescriptor getUsbInterfaceDescriptor() { throw new UnsupportedOperationException(); }
    public String getInterfaceString() { throw new UnsupportedOperationException(); }
  }

  private class Endpoint implements UsbEndpoint, UsbEndpointDescriptor
  {
    public byte getType()
    {
      return UsbConst.ENDPOINT_TYPE_INTERRUPT;
    }

    public byte getDirection()
    {
      return UsbConst.ENDPOINT_DIRECTION_IN;
    }

    /** The endpoint is its own descriptor. */
    public UsbEndpointDescriptor getUsbEndpointDescriptor()
    {
      return this;
    }

    public byte bEndpointAddress()
    {
      return (byte) 0x81;
    }

    public UsbPipe getUsbPipe()
    {
      return _pipe;
    }

    public String toString()
    {
      return "bEndpointAddress 0x81\nbmAttributes interrupt";
    }

    public UsbInterface getUsbInterface() { throw new UnsupportedOperationException(); }
    /**
     * These descriptor fields throw UnsupportedOperationException here instead of giving their
     * values as a javax.usb endpoint descriptor does.
     */
    public byte bmAttributes() { throw new UnsupportedOperationException(); }
    public short wMaxPacketSize() { throw new UnsupportedOperationException(); }
    public byte bInterval() { throw new UnsupportedOperationException(); }
    public byte bLength() { throw new UnsupportedOperationException(); }
    public byte bDescriptorType() { throw new UnsupportedOperationException(); }
  }

  private class Pipe implements UsbPipe
  {
    /** 8-byte keyboard reports: modifiers, reserved, up to six key usages. */
    private final LinkedList _reports = new LinkedList();
    private boolean _open = false;
    /** Counts abortAllSubmissions calls, so a waiting syncSubmit sees it was aborted. */
    private int _aborts = 0;

    public synchronized void open() throws UsbException
    {
      if (!_interface.isClaimed())
      {
        throw new UsbNotClaimedException("interface 0 is not claimed");
      }
      _open = true;
    }

    public synchronized void close()
    {
      _open = false;
      _reports.clear();
      notifyAll();
    }

    public synchronized boolean isOpen()
    {
      return _open;
    }

    /**
     * Blocks until a report is queued. An aborted submission returns 0 (no data), so a reader
     * thread that was told to stop ends quietly; a closed pipe throws UsbNotOpenException.
     */
    public synchronized int syncSubmit(byte[] data) throws UsbException
    {
      int aborts = _aborts;
      while (_open && _reports.isEmpty() && aborts == _aborts)
      {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          throw new UsbAbortException("interrupted");
        }
      }
      // An aborted wait returns 0 here, whereas javax.usb reports an aborted submission by
      // throwing UsbAbortException.
      if (aborts != _aborts)
      {
        return 0;
      }
      if (!_open)
      {
        throw new UsbNotOpenException("pipe is not open");
      }
      byte[] report = (byte[]) _reports.removeFirst();
      System.arraycopy(report, 0, data, 0, report.length);
      return report.length;
    }

    public synchronized void abortAllSubmissions()
    {
      _aborts++;
      notifyAll();
    }

    synchronized boolean queue(String text)
    {
      if (!_open)
      {
        return false;
      }
      for (int i = 0; i < text.length(); i++)
      {
        char c = text.charAt(i);
        char lower = Character.toLowerCase(c);
        int usage;
        if (lower >= 'a')
        {
          usage = 0x04 + lower - 'a';
        }
        else if (lower == '0')
        {
          usage = 0x27;
        }
        else
        {
          usage = 0x1e + lower - '1';
        }
        _reports.add(new byte[] { (byte) (c != lower ? 0x02 : 0), 0, (byte) usage, 0, 0, 0, 0, 0 });
      }
      _reports.add(new byte[] { 0, 0, 0x28, 0, 0, 0, 0, 0 });
      notifyAll();
      return true;
    }

    /**
     * The IRP-based and asynchronous submissions, pipe listeners and the endpoint back-link all
     * throw here; only the byte-array syncSubmit works, where a javax.usb pipe supports each of
     * them.
     */
    public boolean isActive() { throw new UnsupportedOperationException(); }
    public UsbEndpoint getUsbEndpoint() { throw new UnsupportedOperationException(); }
    public UsbIrp asyncSubmit(byte[] data) { throw new UnsupportedOperationException(); }
    public void syncSubmit(UsbIrp irp) { throw new UnsupportedOperationException(); }
    public void asyncSubmit(UsbIrp irp) { throw new UnsupportedOperationException(); }
    public void syncSubmit(List irps) { throw new UnsupportedOperationException(); }
    public void asyncSubmit(List irps) { throw new UnsupportedOperationException(); }
    public UsbIrp createUsbIrp() { throw new UnsupportedOperationException(); }
    public UsbControlIrp createUsbControlIrp(byte type, byte request, short value, short index) { throw new UnsupportedOperationException(); }
    public void addUsbPipeListener(UsbPipeListener listener) { throw new UnsupportedOperationException(); }
    public void removeUsbPipeListener(UsbPipeListener listener) { throw new UnsupportedOperationException(); }
  }
}
