/*
 * Picks and builds the card reader handler for a USB device. getCardReaderService records the
 * install directory, then getInstance reads card-reader.properties from it on every call. It
 * matches the device's hex vendor, product and revision ids against the file's keys and loads the
 * named class. When no key matches, or the class cannot be loaded or is not a CardReaderService, a
 * GeneralCardReader is used instead, so a handler is always returned.
 */
package jp.co.velralio.dsdk.usb.prox;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.usb.UsbDevice;
import javax.usb.UsbException;
import javax.usb.util.UsbUtil;

import jp.co.velralio.dsdk.usb.core.hid.prox.GeneralCardReader;

import org.apache.log4j.Logger;

/**
 * Returns the appropriate class to handle the card reader
 */
public class CardReaderManager {

    private static final org.apache.log4j.Logger logger = Logger
            .getLogger(CardReaderManager.class);
    private static final String property_file = "card-reader.properties";

	/**
	 * Static, so getInstance reads the path given to the most recent getCardReaderService call.
	 */
	private static String INSTALL_PATH = "";

    private CardReaderManager() {
    }

    /**
     * Get the appropriate card reader handler for a found USB device.
     * <p>
     * It looks up the card reader from a properties file. If not found, a
     * GeneralCardReader is returned.
     * </p>
     *
     * @param device
     *        The USB device.
     *
     * @return The card reader handler.
     * @throws UsbException
     */
	public static CardReaderService getCardReaderService(UsbDevice device, String installPath) throws UsbException {
		CardReaderManager.INSTALL_PATH = installPath;
        return CardReaderManager.getInstance(device);
	}

    private static CardReaderService getInstance(UsbDevice device) throws UsbException {

        Properties pro = new Properties();
        InputStream in = null;
        try {
			File file = new File(INSTALL_PATH + File.separator + property_file);
		    in = new FileInputStream(file);

            pro.load(in);
        } catch (IOException e) {
            logger.error("not found the " + property_file + " file.", e);
        } finally {
            if(in != null) {
                try { in.close(); } catch(Exception ee) {}
            }
        }
        if(logger.isDebugEnabled()) {
            logger.debug("Card reader definitions: " + pro);
        }

        CardReaderService lise = null;

        //usb device property get
        String vender_id = UsbUtil.toHexString(device.getUsbDeviceDescriptor().idVendor());
        String product_id = UsbUtil.toHexString(device.getUsbDeviceDescriptor().idProduct());
        String bcdDevice = UsbUtil.toHexString(device.getUsbDeviceDescriptor().bcdDevice());
        String className = null;

        //properties matching check
        className = pro.getProperty(vender_id + "," + product_id + "," + bcdDevice);
        if(className == null || "".equals(className)) {
            logger.debug("No exact match, try without revision");
        	// Falls back to a key without the revision, so one entry can cover every revision of a
        	// model.
        	className = pro.getProperty(vender_id + "," + product_id);
        }
        if(className != null && !"".equals(className)) {
            className = className.trim();
            logger.debug("Loading card reader: " + className);
            // loading registered cardreader
            try {
                ClassLoader cl = CardReaderManager.class.getClassLoader();
                Class clazz = cl.loadClass(className);
                // Needs a public no-argument constructor; any exception here or in setDevice is
                // logged and caught rather than thrown.
                Object classObj = clazz.newInstance();
                if(classObj instanceof CardReaderService){
                     lise = (CardReaderService)classObj;
                     lise.setDevice(device);
                }
            } catch(Exception e) {
                logger.error("Unable to setup card reader handler: " + className + ". " + e.getMessage(), e);
            }
        }
        if(lise == null){
        	 lise = new GeneralCardReader();
             lise.setDevice(device);
        }

        return lise;

    }



}
