/*
 * Decodes keyboard-style reports from the base reader into a decimal card number and hands it to
 * its own listeners as hex text. The adapter registered in the constructor through
 * super.addListener maps each byte through KeyBoard and accumulates the characters in str_data
 * across reports. When a byte reading "2b" arrives, the adapter converts the result and delivers
 * it. Listeners added via this class's addListener receive these results and the relayed
 * disconnects.
 */
package jp.co.velralio.dsdk.usb.core.hid.prox;

import java.util.Vector;

import javax.usb.UsbException;
import javax.usb.util.UsbUtil;

import jp.co.velralio.dsdk.usb.prox.CardListener;

import org.apache.log4j.Logger;

/**
 * HIDタイプ　HIDフレックス非接触型ＩＣカードリーダー制御のためのクラス
 */
public class InterflexReader extends AbstractCardReader {

	private static final Logger logger =
		Logger.getLogger(InterflexReader.class);

	private Vector listener = null;
	private StringBuffer str_data = null;
	private KeyBoard keyboard = null;

	public InterflexReader() throws UsbException {
		logger.debug("Constructor InterflexReader");
		listener = new Vector();
		str_data = new StringBuffer();

		keyboard = new KeyBoard();

		super.addListener(new CardListener() {
			public void readByte( byte[] data ) {
				String val;
				boolean endflag = false;
				boolean badflag = false;
				boolean shiftOption = false;
				// A "02" byte sets shift for the next non-zero byte only; zero bytes are skipped,
				// and everything from the "2b" byte on is ignored.
				for ( int i = 0; i < data.length; i++ ) {
					if ( UsbUtil.toHexString( data[i] ).equals( "2b" ) ) {
						endflag = true;
					}

					if ( endflag ) {
						break;
					}

					if ( !UsbUtil.toHexString( data[i] ).equals( "00" ) ) {
						if ( UsbUtil.toHexString( data[i] ).equals( "02" ) ) {
							shiftOption = true;
						}
						else {
							if ( shiftOption ) {
							    val = keyboard.getData( UsbUtil.toHexString( data[i] ), true );
							}
							else {
							    val = keyboard.getData( UsbUtil.toHexString( data[i] ), false );
							}
							str_data.append( val );
							shiftOption = false;
						}
					}
				}

				// Without a "2b" byte the text stays in str_data, and the next report continues
				// it.
				if ( badflag || !endflag ) {
					return;
				}

				synchronized( listener ) {
					// The gathered text is read as a decimal long and sent to every listener as
					// uppercase hex ASCII, e.g. "255" becomes "FF"; empty, non-numeric or
					// out-of-range text drops the card.
					byte[] b;
					try {
						Long num = new Long(str_data.toString());
						String hexnum = Long.toHexString(num);
						b = hexnum.toUpperCase().getBytes();
					} catch ( NumberFormatException e ) {
						logger.error("System Error");
						return;
					} finally {
						// Runs on success and on parse failure alike, so a bad number never leaks
						// into the next card.
						str_data = new StringBuffer();
					}
					for ( int i = 0; i < listener.size(); i++ ) {
						if ( listener.get(i) instanceof CardListener ) {
											CardListener lis      = (CardListener)listener.get(i);
											lis.readByte( b );
											// Sleeping inside the lock on the read thread holds
											// back the next read by one second per listener.
											try {
												Thread.sleep( 1000 );
											} catch ( InterruptedException e ) {
												e.printStackTrace();
												Thread.currentThread().interrupt();
											}
										}
					}
				}
			}

			public void disconnect() {
				synchronized( listener ) {
					for (int i = 0; i<listener.size();i++ ){
						if(listener.get(i) instanceof CardListener){
							CardListener lis = (CardListener) listener.get(i);
							lis.disconnect();
						}
					}
				}
			}
		});
	}

	public void addListener( CardListener lis ) {
		synchronized (listener) {
			listener.add( lis );
		}
	}

	public void removeListener( CardListener lis ) {
		synchronized(listener) {
			for ( int i = 0;i <listener.size(); i++ ) {
				CardListener cl = (CardListener)listener.get(i);

				if ( cl == lis ) {
					listener.remove(i);
					break;
				}
			}
		}
	}

	public void clearListeners() {
		synchronized(listener) {
			listener.clear();
		}
	}

	/**
	 * Drops text gathered from reports that never reached a "2b" byte.
	 */
	public void clearPartialCardData(){
		if ( str_data != null && str_data.length() > 0 ) {
			logger.debug("Clearing partial card data: " + str_data + " for: " + this);
			str_data.setLength(0);
		}
	}
}
