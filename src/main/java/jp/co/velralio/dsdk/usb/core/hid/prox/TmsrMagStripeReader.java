/*
 * Turns raw 8-byte keyboard-style reports from a magnetic stripe reader into text and passes each
 * finished card string to the registered listeners. The constructor attaches one internal
 * CardListener to the base reader. Its readByte decodes each report through the KeyBoard lookup
 * into str_data, which keeps growing across calls until a 0x28 byte ends the card. The listener
 * Vector is the lock shared by delivery, disconnect and the add, remove and clear methods.
 */
package jp.co.velralio.dsdk.usb.core.hid.prox;

import java.util.Vector;

import javax.usb.UsbException;
import javax.usb.util.UsbUtil;

import jp.co.velralio.dsdk.usb.prox.CardListener;

import org.apache.log4j.Logger;

public class TmsrMagStripeReader extends AbstractCardReader{

	private static final org.apache.log4j.Logger logger = Logger.getLogger(TmsrMagStripeReader.class);
	private Vector listener = null;
	private StringBuffer str_data = null;
	private KeyBoard keyboard = null;

	public TmsrMagStripeReader() throws UsbException{

		logger.debug("Constructor TmsrMagStripeReader");

		this.listener = new Vector();
		this.str_data = new StringBuffer();
		this.keyboard = new KeyBoard();

		super.addListener(new CardListener(){

			public void readByte(byte[] data) {
				boolean end_flag = false;
				boolean bad_flag = false;
				// Set by a 0x02 byte and used up by the next non-zero byte, so shift applies to
				// one key only; it does not carry over from one call to the next.
				boolean shiftFlag = false;
				for(int j=0; j<data.length; j++){

					//1byte possible read data of 8byte
					if((UsbUtil.toHexString(data[j])).equals("28")){
						end_flag = true;
					}
					// Indexes 6, 14, 22 and so on must be zero; any other value there marks the
					// whole read bad, so nothing is delivered.
					if((j-6)%8==0){
						if(!UsbUtil.toHexString(data[j]).equals("00")){
							end_flag = true;
							bad_flag = true;
							logger.error("System Error");
						}
					}
					// The end byte itself is never appended, and any later bytes in the same
					// report are ignored.
					if(end_flag){break;}

					if(!UsbUtil.toHexString(data[j]).equals("00"))
					{
						if(UsbUtil.toHexString(data[j]).equals("02")){
							shiftFlag = true;
						}else{
							String keyValue;
							if(shiftFlag)
							{
								keyValue = keyboard.getData(UsbUtil.toHexString(data[j]),true);
							}else{
								keyValue =keyboard.getData(UsbUtil.toHexString(data[j]),false);
							}
						str_data.append(keyValue);
						shiftFlag = false;
						}
					}
				}

				if(!bad_flag){
					if(end_flag){

						synchronized (TmsrMagStripeReader.this.listener)
						{
							// every listener receives the same card data
							byte[] b = str_data.toString().getBytes();
							// Reset right after the text is copied, so the next card starts from
							// an empty buffer.
							str_data = new StringBuffer();
							for(int i=0; i<listener.size(); i++){
								if(listener.get(i) instanceof CardListener){
									CardListener lis = (CardListener)listener.get(i);
									lis.readByte(b);
									try {
										// Pauses one second after each listener while still
										// holding the lock, so add, remove and clear calls wait
										// for the whole delivery to finish.
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
										Thread.currentThread().interrupt();
									}
								}
							}
						}
					}
				}

			}

			public void disconnect(){
				synchronized(TmsrMagStripeReader.this.listener)
				{
					for(int i=0; i<listener.size(); i++){
						if(listener.get(i) instanceof CardListener){
							CardListener lis = (CardListener)listener.get(i);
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
