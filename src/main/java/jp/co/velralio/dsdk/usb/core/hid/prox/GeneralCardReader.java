/*
 * Turns raw reports from the base reader's thread into hex text and passes that text to its own
 * listener list. The constructor registers one adapter with the base class through
 * super.addListener. Listeners added through this class's addListener go into the separate
 * listener Vector and receive the text, along with disconnect notices relayed by the adapter.
 */
package jp.co.velralio.dsdk.usb.core.hid.prox;

import java.util.Vector;

import javax.usb.UsbException;
import javax.usb.util.UsbUtil;

import jp.co.velralio.dsdk.usb.prox.CardListener;

import org.apache.log4j.Logger;

/**
 * HIDタイプ　一般非接触ＩＣカードリーダー制御のためのクラス
 */
public class GeneralCardReader extends AbstractCardReader {

	private static final Logger logger =
		Logger.getLogger(GeneralCardReader.class);

	private Vector listener = null;
	private StringBuffer str_data = null;

	public GeneralCardReader() throws UsbException {
		listener = new Vector();
		str_data = new StringBuffer();

		// Uses super so the adapter lands in the base list; the overridden addListener would put
		// it in the local list instead.
		super.addListener(new CardListener() {
			public void readByte(byte[] data) {
				// Each byte becomes two hex digits, so a report holding bytes 0x12 and 0xab
				// appends "12ab"; listeners get those characters as bytes, not the raw report.
				for(int i=0;i<data.length;i++)
					str_data.append(UsbUtil.toHexString(data[i]));

				synchronized(listener){

					// get the string of card ID.
					logger.debug("str_data is = "+str_data.toString());
					// Every listener gets the text gathered since the last delivery; the buffer is
					// reset once before they are called.
					byte[] b = str_data.toString().getBytes();
					// clear str_data
					str_data = new StringBuffer();
					for(int i=0; i<listener.size();i++){
						if(listener.get(i) instanceof CardListener){
							CardListener lis = (CardListener)listener.get(i);
							lis.readByte(b);

							// pause after delivering card data to a listener
							try {
								// Sleeping inside the lock on the read thread stalls reading for
								// one second per listener.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
								Thread.currentThread().interrupt();
							}
						}
					}
				}
			}

			public void disconnect() {
				synchronized(listener){
					for(int i=0; i<listener.size();i++){
						if(listener.get(i) instanceof CardListener){
							CardListener lis = (CardListener)listener.get(i);
							lis.disconnect();
						}
					}
				}
			}
		});
	}

	public void addListener(CardListener lis){
		synchronized (listener) {
			listener.add(lis);
		}
	}

	public void removeListener(CardListener lis){
		synchronized (listener) {
			for(int i=0;i<listener.size();i++){
				CardListener cl = (CardListener)listener.get(i);
				if(cl==lis){
					listener.remove(i);
					break;
				}
			}
		}
	}

	public void clearListeners(){
		synchronized (listener) {
			listener.clear();
		}
	}

	public void clearPartialCardData(){
		if(str_data != null && str_data.length() > 0){
			logger.debug("Clearing partial card data: " + str_data + " for: " + this);
			str_data.setLength(0);
		}
	}
}
