/*
 * Keeps a live list of the non-hub USB devices on the host and relays attach and detach events to
 * registered listeners. The constructor walks the tree from the root hub through init, then
 * registers one services listener that updates the device Vector and forwards each event to every
 * listener added through addUsbServicesListener. The listener list is guarded by its own monitor,
 * while getDevices hands out the device Vector itself. close unregisters the services listener,
 * after which events no longer reach listeners.
 */
package jp.co.velralio.dsdk.usb;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.usb.UsbDevice;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;

import org.apache.log4j.Logger;

/**
 *
 * USBデバイスを管理するクラス。
 * USBデバイスの装着、離脱のイベントを管理する。
 *
 */
public class UsbDeviceManager {

	private static final Logger logger =
		Logger.getLogger(UsbDeviceManager.class);

	private UsbServices services          = null;
	private UsbServicesListener servicesListener = null;
	private Vector devices                = null;
	private List listeners 				  = null;

	public UsbDeviceManager()  throws UsbException {
		devices   = new Vector();
		listeners = new ArrayList();
		services  = UsbHostManager.getUsbServices();
		UsbHub rootHub = services.getRootUsbHub();
		// Seeds the device list before the services listener exists, so devices present at
		// construction come from the tree walk and later ones come from attach events.
		init(rootHub);
		servicesListener
			= new UsbServicesListener() {
				public void usbDeviceAttached(UsbServicesEvent use) {
					logger.debug("attached device");
					UsbDevice ud = use.getUsbDevice();
					// Hubs are neither stored nor forwarded to listeners; only their leaf devices
					// count.
					if ( ud.isUsbHub()) {
						return;
					}

					devices.add(ud);

					synchronized ( listeners ) {
						for ( int i = 0; i < listeners.size(); i++ ) {
							UsbServicesListener lis =
								(UsbServicesListener)listeners.get(i);
							lis.usbDeviceAttached(use);
						}
					}
				}

	          public void usbDeviceDetached(UsbServicesEvent use) {
	        	  logger.debug("detached device");
	        	  UsbDevice ud = use.getUsbDevice();
	        	  for ( int i = 0; i < devices.size(); i++ ) {
	        		  UsbDevice ud_moto = (UsbDevice) devices.get(i);
	        		  // Matches by reference, so only the same instance stored earlier is removed,
	        		  // and only the first match. Listeners are told of the detach even when
	        		  // nothing matched.
	        		  if ( ud == ud_moto ) {
	        			  logger.debug("remove device");
	        			  devices.remove(i);
	        			  break;
	        		  }
	        	  }

	        	  synchronized ( listeners ) {
	        		  for ( int i = 0; i < listeners.size(); i++ ) {
	        			  UsbServicesListener lis =
	        				  (UsbServicesListener)listeners.get(i);
	        			  lis.usbDeviceDetached(use);
	        		  }
	        	  }
	          }
	      };

	    services.addUsbServicesListener(servicesListener);
	}

	/**
	 * Depth-first walk: a hub recurses into each attached device and anything else is appended, so
	 * root hub, then hub A holding a mouse and a reader, ends as [mouse, reader].
	 */
	private void init( UsbDevice device ) {
		if ( device.isUsbHub() ) {
			List attachedDevices = ((UsbHub) device).getAttachedUsbDevices();

			for(int i = 0; i < attachedDevices.size(); i++)
				init((UsbDevice) attachedDevices.get(i));

		}
		else {
			devices.add(device);
		}
	}

	public void addUsbServicesListener( UsbServicesListener lis ) {
		synchronized ( listeners ) {
			listeners.add(lis);
		}
	}

	public void removeServicesListener ( UsbServicesListener lis ) {
		synchronized ( listeners ) {
			for ( int i = 0; i < listeners.size(); i++ ) {
				if ( lis == listeners.get(i)) {
					listeners.remove(lis);
					return;
				}
			}
		}
	}

	/**
	 * 管理しているJavaUSBデバイスのリストを返す。
	 * 返ってくる値はすべてjavax.usb.UsbDeviceクラスのオブジェクトである。
	 * @return	管理しているJavaUSBデバイスのリスト
	 */
	public List getDevices() {
		return devices;
	}

	public void close() {
		try{
			// Any exception from unregistering is swallowed; the field is cleared either way.
			services.removeUsbServicesListener(servicesListener);
		}
		catch(Exception e){
		}
		servicesListener = null;
	}

}
