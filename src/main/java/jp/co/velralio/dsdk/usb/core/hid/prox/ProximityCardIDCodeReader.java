/*
 * Turns keyboard-style byte reports from the base card reader into a card number and relays it to
 * this reader's own listeners. The constructor registers one internal CardListener with the
 * superclass. Its readByte maps each byte through a lookup table into a buffer that persists
 * across calls. When the end byte arrives, it parses and masks the buffer, sends the result as
 * decimal text to every registered listener, and empties the buffer. disconnect is relayed the
 * same way, and all listener access locks the vector.
 */
package jp.co.velralio.dsdk.usb.core.hid.prox;

import java.util.Vector;

import javax.usb.util.UsbUtil;

import jp.co.velralio.dsdk.usb.prox.CardListener;

import org.apache.log4j.Logger;

public class ProximityCardIDCodeReader extends AbstractCardReader {
    private static final Logger logger = Logger
            .getLogger(ProximityCardIDCodeReader.class);
    
    /**
     * Listeners registered through this class, not the superclass; every access synchronizes on
     * this vector.
     */
    private Vector listener = null;

    /**
     * Characters gathered across readByte calls until an end byte or a parse failure resets it.
     */
    private StringBuffer str_data = null;

    /**
     * Indexed by the raw byte value: 4 gives "a", 5 to 29 give "b" to "z", 30 to 38 give "1" to
     * "9", and 39 gives "0"; 40 and up are out of range.
     */
    private static final String[] kbdTable_str = { "a", "a", "a", "a", "a", "b",
        "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p",
        "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "1", "2", "3", "4",
        "5", "6", "7", "8", "9", "0" };

    public ProximityCardIDCodeReader() {
        super();
        listener = new Vector();
        str_data = new StringBuffer();
        super.addListener(new CardListener() {
            public void readByte(byte[] data) {
                boolean endflag = false;
                boolean badflag = false;
                for (int i = 0; i < data.length; i++) {
                    // 0x28 is decimal 40, one past the last table index, so it has to end the loop
                    // before the lookup; bytes after it in the same array are dropped.
                    if (UsbUtil.toHexString(data[i]).equals("28")) {
                        endflag = true;
                    }
                    // byte 6 of every 8-byte report must be empty
                    if ( (((i - 6) % 8 == 0)) &&
                            (!UsbUtil.toHexString(data[i]).equals("00"))) {
                        endflag = true;
                        badflag = true;
                        logger.error("System Error");
                    }
                    if (endflag) {
                        break;
                    }
                    // The signed byte is the index, so bytes 0x80 and up come out negative and are
                    // rejected; byte 30, for example, appends "1".
                    if (!UsbUtil.toHexString(data[i]).equals("00")) {
                        int code = data[i];
                        if (code < 0 || code >= kbdTable_str.length) {
                            endflag = true;
                            badflag = true;
                            logger.error("System Error");
                            break;
                        }
                        str_data.append(kbdTable_str[code]);
                    }
                }
                // After a rejected byte nothing is forwarded and the buffer keeps what it had;
                // without an end byte the characters wait for the next call.
                if (badflag == false) {
                    if (endflag) {
                        synchronized (listener) {
                            // parseLong needs every collected character to be a digit, else the
                            // card is dropped. For example, "123456" masked to 16 bits gives 57920.
                            long data_x;
                            try {
                                // only the low 16 bits of the card number are passed on
                                data_x = Long.parseLong(str_data.toString()) & 0x00FFFF;
                            } catch (NumberFormatException e) {
                                logger.error("System Error");
                                // Starting over here keeps the failed text from prefixing the next
                                // card.
                                str_data = new StringBuffer();
                                return;
                            }
                            for (int i = 0; i < listener.size(); i++) {
                                if (listener.get(i) instanceof CardListener) {
                                    CardListener lis = (CardListener) listener
                                            .get(i);
                                    
                                    // Listeners get the decimal text of the masked value, e.g. the
                                    // bytes of "57920", not the raw report bytes.
                                    lis.readByte(String.valueOf(data_x).getBytes());
                                }
                            }
                            str_data = new StringBuffer();
                        }
                    }
                }
            }

            public void disconnect() {
                synchronized (listener) {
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


    /**
     * Duplicates are kept, so a listener added twice receives each card twice.
     */
    public void addListener(CardListener lis) {
        synchronized(listener) {
            listener.add(lis);
        }
    }

    /**
     * Compares by identity and removes only the first match, so one call undoes one addListener.
     */
    public void removeListener(CardListener lis) {
        synchronized (listener) {           
            logger.debug("listener.size = " + listener.size());
            for(int i =0; i < listener.size(); i++) {
                CardListener cl = (CardListener)listener.get(i);
                if(cl == lis){
                    listener.remove(i);
                    break;
                }
            }
        }
    }

    public void clearListeners() {
        synchronized (listener) {
            listener.clear();
        }
    }


    /**
     * Drops characters gathered without an end byte so the next card starts empty; an empty buffer
     * is left untouched.
     */
    public void clearPartialCardData() {
        if (str_data != null && str_data.length() > 0) {
            logger.debug("Clearing partial card data: " + str_data + " for: " + this);
            str_data.setLength(0);
        }
    }
}
