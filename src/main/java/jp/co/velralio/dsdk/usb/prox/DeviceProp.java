/*
 * Splits a comma-separated vendor,product,revision key into its three parts for the getters and
 * toString.
 */
package jp.co.velralio.dsdk.usb.prox;

import java.util.StringTokenizer;

/**
 * Get USB device Property
 */
public class DeviceProp {

	String vendor_id;
	String product_id;
	String bcdDevice ;

	public DeviceProp(String key) {
		StringTokenizer token = new StringTokenizer(key,",");
		// Each pass reads three tokens, so a key with fewer than three, or with a count that is
		// not a multiple of three, throws NoSuchElementException; with six, the last three win.
		while(token.hasMoreTokens()){
			this.vendor_id = token.nextToken();
			this.product_id = token.nextToken();
			this.bcdDevice = token.nextToken();
		}
	}




	public String getVendor_id() {
		return vendor_id;
	}

	public String getProduct_id() {
		return product_id;
	}

	public String getBcdDevice() {
		return bcdDevice;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(100);
		sb.append("vendor_id: ");
		sb.append(vendor_id);
		sb.append(", ");
		sb.append("product_id: ");
		sb.append(product_id);
		sb.append(", ");
		sb.append("bcdDevice: ");
		sb.append(bcdDevice);

		return sb.toString();
	}

}
