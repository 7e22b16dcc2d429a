/*
 * Drives a USB card reader over an interrupt IN pipe and pushes each non-empty report to
 * registered CardListeners from a background thread. setDevice stores the device and runs init,
 * which claims interface 0 of the active configuration and opens the pipe; startReader must come
 * after that because its thread reads from that pipe. The reading flag, set by startReader and
 * cleared by stopReader or by a failed read, controls the loop, and the listener Vector lis is
 * locked for every add and delivery. Subclasses register a decoding listener here and keep their
 * own listener lists.
 */
package jp.co.velralio.dsdk.usb.core.hid.prox;

import biz.brarorex.ricohmfd.utils.USBUtils;

import java.util.List;
import java.util.Vector;

import javax.usb.UsbClaimException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbInterface;
import javax.usb.UsbNotActiveException;
import javax.usb.UsbPipe;
import javax.usb.util.UsbUtil;

import jp.co.velralio.dsdk.usb.prox.CardListener;
import jp.co.velralio.dsdk.usb.prox.CardReaderService;
import jp.co.velralio.dsdk.util.usb.JavaxUsbUtil;

import org.apache.log4j.Logger;

/**
 * 非接触ICカードリーダーを制御する抽象クラス
 * CardReaderServiceの対応を行う。
 * 内部のスレッドでカードの読みとり処理を行う場合の処理を記述。
 * また、interfaceを取得し、読みとり用のendpointを取得する処理を記述
 *
 */

abstract class AbstractCardReader
	      implements CardReaderService {

	static final Logger logger =
		Logger.getLogger(AbstractCardReader.class);

	private UsbDevice device = null;
	UsbPipe pipe             = null;
	private UsbInterface interf     = null;

	final Vector lis      = new Vector();

	/**
	 * Set true when startReader starts the read thread and false when a read fails or stopReader
	 * is called; isReading reports it.
	 */
	volatile boolean reading = false;

	/**
	 * Size of each read buffer; one syncSubmit can fill at most this many bytes.
	 */
	int buffer_size   = 1024;

	// preferred endpoint address for reading
	private final byte SCHOMAKER_ENDPOINT_ADDR = (byte) 0x81;

	public void setDevice(UsbDevice device) throws UsbException {
		this.device = device;
		init();
	}
	/*************************************************
	 * interfaceを取得し、読みとり用のendpointを取得する。
	 *************************************************/
	protected void init() throws UsbException {

		logger.debug("init() ");
		UsbConfiguration config = device.getActiveUsbConfiguration();
		logger.debug("got USB configuration ");

		UsbEndpoint endptIn =null;
		UsbEndpoint ep      =null;
		boolean foundEp = false;

		if(config!=null){
			interf = config.getUsbInterface((byte)0);
		}
		logger.debug("got USB interface ");

		try {
			if ( !interf.isClaimed()) {
				interf.claim();
				logger.debug("interface is claimed ");
			}
		} catch (UsbClaimException e) {
			// Claim failures are logged and ignored, so init goes on to open the pipe on an
			// interface this instance may not have claimed.
			logger.error("UsbClaimException was catched, but the processing go on.",e);
		} catch (UsbNotActiveException e) {
			logger.error("UsbNotActiveException was catched, but the processing go on.",e);
		} catch (UsbDisconnectedException e) {
			logger.error("UsbDisconnectedException was catched, but the processing go on.",e);
		}

		List eps = interf.getUsbEndpoints();
		logger.debug("got endpoints ");
		for(int j = 0; j<eps.size(); j++){
			ep        = (UsbEndpoint) eps.get(j);
			int t     = ep.getType();
			logger.debug("endpointaddress: "+ep.getUsbEndpointDescriptor().bEndpointAddress());
			if(t == UsbConst.ENDPOINT_TYPE_INTERRUPT &&
					ep.getDirection() == UsbConst.ENDPOINT_DIRECTION_IN &&
					ep.getUsbEndpointDescriptor().bEndpointAddress() == SCHOMAKER_ENDPOINT_ADDR){
				endptIn = ep;
				logger.debug("endpoint is selected ");
				foundEp=true;
				break;
			}
		}

		// selection of endpointAddress failed try to get endpoint next best way
		if (!foundEp) {
			logger.debug("Have NOT found endpoint" +
				" with address 0x81" +
				" try next best");
			for(int j = 0; j<eps.size(); j++){
				ep        = (UsbEndpoint) eps.get(j);
				int t     = ep.getType();
				logger.debug("endpointaddress: "+ep.getUsbEndpointDescriptor().bEndpointAddress());
				if(t == UsbConst.ENDPOINT_TYPE_INTERRUPT &&
						ep.getDirection() == UsbConst.ENDPOINT_DIRECTION_IN){
					endptIn = ep;
					logger.debug("endpoint is selected");
					foundEp=true;
					break;
				}
			}
		}

		logger.debug("endpoint information = "+endptIn.getUsbEndpointDescriptor().toString().replace('\n', ','));
		// The pipe is opened once here and shared with the read thread; releaseUsbInterface closes
		// it.
		pipe = endptIn.getUsbPipe();
		logger.debug("got pipe");
		if ( !pipe.isOpen() ) {
			pipe.open();
			logger.debug("open pipe");
		}
	}

	public void addListener(CardListener listener) {
		synchronized(lis){
			lis.add(listener);
		}
	}

	public abstract void removeListener(CardListener listener);

	public abstract void clearListeners();

	public abstract void clearPartialCardData();

	public UsbDevice getDevice(){
		return device;
	}

	/**
	 * Only clears the flag; the thread stops after its current syncSubmit returns, and that call
	 * blocks until the reader sends a report.
	 */
	public void stopReader() {
		reading = false;
	}

	public boolean isReading() {
		return reading;
	}

	/**
	 * Resets the interface, closes the pipe, then releases the claim; does nothing when init never
	 * set interf.
	 */
	public void releaseUsbInterface() throws UsbException{
		if (interf != null) {
			JavaxUsbUtil.reset(interf);
			pipe.close();
			interf.release();
		}
	}

	public void startReader() {

		reading = true;
		new Thread("card-reader-" + System.currentTimeMillis()) {
			public void run() {
				while (reading) {
					try {

						byte[] temp = new byte[buffer_size];
						// Blocks until a report arrives and returns the number of bytes received;
						// only that prefix is copied, so an 8-byte report yields an 8-element
						// buffer.
						int len     = pipe.syncSubmit(temp);
						byte[] buffer = new byte[len];
						for ( int ii = 0; ii < buffer.length; ii++ ) {
							buffer[ii] = temp[ii];
						}

						for(int ii=0;ii<buffer.length;ii++){
							if(!UsbUtil.toHexString(buffer[ii]).equals("00")){
								logger.debug(ii+": 0x"+UsbUtil.toHexString(buffer[ii]));
							}
						}
						boolean data = false;

						// All-zero reports carry no card data and are dropped before any listener
						// sees them.
						for(int ii=0;ii<buffer.length;ii++){
							if(buffer[ii]!=(byte)0x00){
								data = true;
								break;
							}
						}

						if(data == true){

							// Delivery runs on the read thread while holding lis, so a slow
							// listener delays the next read and also blocks addListener.
							synchronized(lis){
								for(int j=0; j<lis.size();j++){
									CardListener local_lis = (CardListener)lis.get(j);
									local_lis.readByte(buffer);
								}
							}
						}

						Thread.sleep(50);
					} catch (Throwable e) {
						System.out.println("exception of send command "+e.getMessage());
						e.printStackTrace();
						try {
							releaseUsbInterface();
						} catch (Throwable e1) {
							e1.printStackTrace();
						}
						reading = false;
						synchronized(lis){
							for(int j=0; j<lis.size();j++){
								CardListener local_lis = (CardListener)lis.get(j);
								local_lis.disconnect();
							}
						}
					}
				}
			}
		}.start();
	}

	public String toString() {
		return getClass().getName()
			+ '[' + USBUtils.toString(device) + ']';
	}
}
