/*
 * Formats a USB device for log output; both methods return "null" for a null device and the
 * device's own toString when it has no descriptor.
 */
package biz.brarorex.ricohmfd.utils;

import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.util.UsbUtil;

import org.apache.commons.lang.StringUtils;

public class USBUtils {

	
	public static String toString(UsbDevice device) {
		if( device == null ) {
			return "null";
		}
		UsbDeviceDescriptor dd = device.getUsbDeviceDescriptor();
		if( dd == null ) {
			return device.toString();
		}
		// Trims the descriptor text and joins its lines with ", " to give one line.
		return StringUtils.replace( dd.toString().trim(), "\n", ", ");
	}
	
	public static String getDeviceIDString(UsbDevice device) {
		if( device == null ) {
			return "null";
		}
		UsbDeviceDescriptor dd = device.getUsbDeviceDescriptor();
		if( dd == null ) {
			return device.toString();
		}
		// Vendor, product and device release (bcdDevice) values are printed in hex.
		return "VendorId: " + UsbUtil.toHexString(dd.idVendor()) + ", " +
			"ProductId: " + UsbUtil.toHexString(dd.idProduct()) + ", " +
			"RevisionId: " + UsbUtil.toHexString(dd.bcdDevice());
	}

	private USBUtils(){}
	
}
