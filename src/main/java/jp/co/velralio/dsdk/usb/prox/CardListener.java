package jp.co.velralio.dsdk.usb.prox;

/**
 * Interface for classes that wants to receive data from a card reader.
 */
public interface CardListener {

    /**
     * Called when data is read.
     * 
     * @param data
     *          The data.
     */
    public void readByte(byte[] data);

    /**
     * Called when the card reader disconnects.
     */
    public void disconnect();
}
