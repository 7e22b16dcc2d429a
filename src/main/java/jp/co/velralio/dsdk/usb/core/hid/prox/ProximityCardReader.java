package jp.co.velralio.dsdk.usb.core.hid.prox;

import java.util.Vector;

import javax.usb.util.UsbUtil;

import jp.co.velralio.dsdk.usb.prox.CardListener;

import org.apache.log4j.Logger;

/**
 * Turns keyboard-style reports from the underlying reader into card strings and passes each
 * complete string to this class's own listeners.
 */
public class ProximityCardReader extends AbstractCardReader {

	private static final org.apache.log4j.Logger logger = Logger.getLogger(ProximityCardReader.class);
	private Vector listener = null;
	private StringBuffer str_data = null;

	/*
	 * keyboard table
	 */
	private static final String kbdTable_str[] =
	{
		"", "", "", "",         // 0x00 - undefined
		"a", "b", "c", "d",         // 0x04 - Keyboard a and A
		"e", "f", "g", "h",         // 0x08 - keyboard e and E
		"i", "j", "k", "l",         // 0x0C - keyboard i and I
		"m", "n", "o", "p",         // 0x10 - keyboard m and M
		"q", "r", "s", "t",         // 0x14 - keyboard q and Q
		"u", "v", "w", "x",         // 0x18 - keyboard u and U
		"y", "z", "1", "2",         // 0x1C - keyboard y and Y, 1 !
		"3", "4", "5", "6",         // 0x20 - keyboard 3 #, 4 $, 5 %, 6 ^
		"7", "8", "9", "0",         // 0x24 - keyboard 7 &, 8 *, 9 (, 0 )
	};

	public ProximityCardReader() {

		this.listener = new Vector();
		this.str_data = new StringBuffer();

		// Only this inner listener is registered with the superclass; addListener below fills the
		// local list, which it then notifies.
		super.addListener(new CardListener() {

			public void readByte(byte[] data) {
				boolean end_flag = false;
				boolean bad_flag = false;
				for (int j = 0; j < data.length; j++) {

					//1byte possible read data of 8byte
					if ((UsbUtil.toHexString(data[j])).equals("28")) {
						// The 0x28 byte ends the card before it is appended; later bytes in the
						// same array are ignored.
						end_flag = true;
					}
					// Index 6 of every 8-byte report (j = 6, 14, 22, ...) must be zero, or the
					// whole read is dropped. For j below 6 the remainder is negative, so it never
					// matches.
					if ((j - 6) % 8 == 0) {
						if (!UsbUtil.toHexString(data[j]).equals("00")) {
							end_flag = true;
							bad_flag = true;
							logger.error("System Error");
						}
					}
					if (end_flag) {
						break;
					}

					if (!UsbUtil.toHexString(data[j]).equals("00")) {
						// Non-zero bytes index the table directly, e.g. 0x04 adds "a"; a byte past
						// its end makes the read bad. Text builds up across calls until the end
						// byte arrives.
						if (data[j] < 0 || data[j] >= kbdTable_str.length) {
							bad_flag = true;
							logger.error("System Error");
							break;
						}
						str_data.append(kbdTable_str[data[j]]);
					}
				}

				// A bad read leaves its partial text in str_data until clearPartialCardData or a
				// later end byte.
				if (!bad_flag) {
					if (end_flag) {
						synchronized (ProximityCardReader.this.listener) {
							// every listener receives the same card data
							byte[] b = str_data.toString().getBytes();
							// A fresh buffer makes the next card start empty. The bytes use the
							// platform default charset.
							str_data = new StringBuffer();
							for (int i = 0; i < listener.size(); i++) {
								if (listener.get(i) instanceof CardListener) {
									CardListener lis = (CardListener) listener.get(i);
									lis.readByte(b);
								}
							}
						}
					}
				}
			}

			public void disconnect() {

				synchronized (ProximityCardReader.this.listener) {
					for (int i = 0; i < listener.size(); i++) {
						if (listener.get(i) instanceof CardListener) {
							CardListener lis = (CardListener) listener.get(i);
							lis.disconnect();
						}
					}
				}
			}
		});

	}


	public void addListener(CardListener lis) {
		synchronized(this.listener) {
			this.listener.add(lis);
		}
	}

	/**
	 * Matches by identity and removes only the first occurrence.
	 */
	public void removeListener(CardListener lis) {
		synchronized(this.listener) {
            for(int i = 0; i < this.listener.size(); i++){
                CardListener cl = (CardListener)this.listener.get(i);
                if(cl == lis){
                	this.listener.remove(i);
                	break;
                }
            }
		}
	}

	public void clearListeners() {
		synchronized(this.listener) {
			this.listener.clear();
		}
	}

	public void clearPartialCardData() {

		if(this.str_data != null && this.str_data.length() > 0) {
			logger.debug("Clearing partial card data: " + this.str_data + " for: " + this);
			this.str_data.setLength(0);
		}
	}

}
