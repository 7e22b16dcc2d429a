package jp.co.velralio.dsdk.usb.prox;

import javax.usb.UsbDevice;
import javax.usb.UsbException;

/**
 * Interface for a card reader handler.
 */
public interface CardReaderService {
    /**
     * Add a listener to receive data when it's read.
     * <p>
     * The data will be sent in a byte array.
     * </p> 
     * 
     * @param lis The listener.
     */
    public void addListener(CardListener lis);

    /**
     * Remove a listener.
     * 
     * @param lis The listener.
     */
    public void removeListener(CardListener lis);

    /**
     * Register the USB device.
     * <p>
     * This will be called internally from {@link CardReaderManager}, so there's normally no
     * need to call this.
     * </p>
     * 
     * @param device The USB device.
     * 
     * @throws UsbException
     */
    public void setDevice(UsbDevice device) throws UsbException;

    /**
     * @return The USB device that the card reader is using, or <code>null</code> if none was found. 
     */
    public UsbDevice getDevice();

    /**
     * Start the card reader.
     */
    public void startReader();

    /**
     * Stop the card reader.
     */
    public void stopReader();

    /**
     * Clear any partially read data.
     * <p>
     * Some card reader send the data byte for byte, some send the data in large chunks. For those
     * that send data byte for byte, it's possible to start reading data before a full card is
     * read. Use this method to clear partially read data and start anew.
     * </p>
     */
    public void clearPartialCardData();

    /**
     * Clear all listeners.
     * 
     * @see #addListener(CardListener)
     */
    public void clearListeners();

    /**
     * @return <code>true</code> if the card reader is in reading state, otherwise <code>false</code>. 
     */
    public boolean isReading();

    /**
     * Release the USB interface.
     * 
     * @throws UsbException
     */
    public void releaseUsbInterface() throws UsbException;
}
