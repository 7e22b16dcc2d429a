/*
 * Manages the USB card readers and turns each card swipe into a login, a logout or nothing.
 * Initialisation lists the USB devices, gets a reader service for each one and attaches a listener
 * to it. It also records reader failures and any generic reader, then locks or unlocks power-off.
 * A swipe reaches handleCardSwipe, which decides under the object lock whether to log out, ignore
 * the swipe or take over the login. doCardLogin then authenticates against the server and branches
 * on the returned status, and it may ask for a PIN and call itself again. The enabled and
 * in-progress flags are shared by the reader callbacks, the dialog and keyboard listeners and
 * external callers; shutdown resets every field so initialisation can run again.
 */
package biz.brarorex.ricohmfd.device.v4;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.gui.CardAssociationYesNoDialog;
import biz.brarorex.ricohmfd.gui.MessageDialog;
import biz.brarorex.ricohmfd.gui.PinAssociationDialog;
import biz.brarorex.ricohmfd.utils.RicohUtils;
import biz.brarorex.ricohmfd.utils.USBUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.usb.UsbDevice;
import javax.usb.UsbException;

import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;
import jp.co.velralio.dsdk.usb.UsbDeviceManager;
import jp.co.velralio.dsdk.usb.core.hid.prox.GeneralCardReader;
import jp.co.velralio.dsdk.usb.prox.CardListener;
import jp.co.velralio.dsdk.usb.prox.CardReaderManager;
import jp.co.velralio.dsdk.usb.prox.CardReaderService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CardReaderController {

    private static final Logger logger = Logger.getLogger(CardReaderController.class);

    /**
     * Non-null means initialisation has already run, so initialiseCardReadersIfRequired returns
     * early. Shutdown sets it back to null.
     */
    private UsbDeviceManager _usbDeviceManager = null;
    /**
     * Synchronized because disconnect callbacks remove entries while other code adds to or
     * iterates the list; iteration still needs an explicit lock on the list itself.
     */
    private final List _usbCardReaders = Collections.synchronizedList(new ArrayList());
    private final Controller _controller;
    /**
     * Set on each failed reader start, so only the last failing device and its error are kept and
     * shown.
     */
    private UsbDevice _readerInitErrorDevice = null;
    private Throwable _readerInitError = null;
    /**
     * The last device whose service is a GeneralCardReader; it is still started and used, only
     * flagged.
     */
    private UsbDevice _unknownReaderDevice = null;
    /**
     * Starts false, so swipes are ignored until enableCardReaderLogin is called, unless a user is
     * logged in, in which case a swipe logs out.
     */
    private boolean _cardReaderLoginEnabled = false;
    /**
     * Set true only when a swipe claims a login; enableCardReaderLogin and disableCardReaderLogin
     * clear it.
     */
    private boolean _cardReaderLoginInProgress = false;

    public CardReaderController(final Controller controller) {
        this._controller = controller;
    }

    /**
     * Runs once per manager lifetime. A failure to create the manager asks the controller to
     * restart and leaves the manager null, so a later call retries.
     */
    synchronized public void initialiseCardReadersIfRequired() {
        if (this._usbDeviceManager != null) {
            logger.debug("Card readers already initialized: " + this._usbCardReaders);
            return;
        }

        logger.debug("Initialising USB card readers");

        // Clears diagnostics from the previous run, because displayCardReaderInitErrorIfRequired
        // reads them later.
        this._readerInitError = null;
        this._readerInitErrorDevice = null;
        this._unknownReaderDevice = null;

        try {
            this._usbDeviceManager = new UsbDeviceManager();
            this._usbCardReaders.clear();
        } catch (final UsbException e) {
            this._usbDeviceManager = null;
            this._controller.restartDueToError("Unable to initialize USB interface for card readers. " + e.getMessage(), e);
            return;
        }

        final ClientConfig conf = ClientConfig.getInstance();
        final ServerConnection conn = this._controller.getConnection();

        // connect card readers listeners if available
        final List devices = this._usbDeviceManager.getDevices();
        logger.debug("Connected USB devices: " + devices.size());
        for (final Iterator iterator = devices.iterator(); iterator.hasNext();) {
            final UsbDevice device = (UsbDevice) iterator.next();

            try {
                // Each device is handled on its own, and any Throwable is caught below, so one
                // failing device does not stop the others from being set up.
                final CardReaderService cs = CardReaderManager.getCardReaderService(device, conf.getInstallDirectory());

                final CardListener cl = new CardListener() {
                    // Stops and detaches this reader and drops it from the shared list; when the
                    // last reader goes, power-off is unlocked again.
                    public void disconnect() {
                        logger.debug("Card reader disconnected: " + cs);
                        cs.stopReader();
                        cs.removeListener(this);
                        CardReaderController.this._usbCardReaders.remove(cs);
                        logger.debug("Initialised readers: " + CardReaderController.this._usbCardReaders);
                        if (CardReaderController.this._usbCardReaders.size() == 0) {
                            logger.debug("No more readers connected, unlock power-off");
                            RicohUtils.unlockPowerOff();
                        }
                    }

                    // Passes the raw bytes to handleCardSwipe, which does the gating and
                    // authentication.
                    public void readByte(final byte[] data) {
                        CardReaderController.this.handleCardSwipe(data);
                    }
                };

                cs.addListener(cl);
                logger.debug("Starting card reader: " + cs);
                cs.startReader();

                // Added only after startReader returns without throwing.
                this._usbCardReaders.add(cs);

                if (cs instanceof GeneralCardReader) {
                    conn.writeApplicationLog("WARN", "Detected an unsupported USB card reader, please contact support for assistance.  Reader details - " + USBUtils.getDeviceIDString(device));
                    this._unknownReaderDevice = device;
                }
            } catch (final Throwable e) {
                logger.error("Error occurred initialising card reader for device: " + USBUtils.toString(device), e);
                String errorMsg = e.getMessage();
                // Some exceptions carry no message; toString at least gives the exception class.
                if (StringUtils.isBlank(errorMsg)) {
                    errorMsg = e.toString();
                }
                conn.writeApplicationLog(ClientConfig.getString("CardReaderController.error"), ClientConfig.getString("CardReaderController.cannot-init-usb") + " Error: " + errorMsg + " Reader details: " + USBUtils.getDeviceIDString(device));
                this._readerInitError = e;
                this._readerInitErrorDevice = device;
            }
        }

        logger.debug("Initialized readers: " + this._usbCardReaders);

        // Zero readers is logged to the server but not treated as fatal; the user sees it through
        // displayCardReaderInitErrorIfRequired.
        if (this._usbCardReaders.size() == 0) {
            conn.writeApplicationLog(ClientConfig.getString("CardReaderController.error"), ClientConfig.getString("CardReaderController.no-usb-card-reader-connected"));
        }

        // Power-off is locked only when at least one reader started and config disallows sleep.
        // For example, two readers with allow-sleep set still leads to unlockPowerOff.
        if (this._usbCardReaders.size() > 0 && !conf.isCardReaderAllowSleep()) {
            RicohUtils.lockPowerOff();
        } else {
            RicohUtils.unlockPowerOff();
        }

    }

    /**
     * Shows at most one dialog, in priority order: init error, then no readers, then an
     * unsupported reader. For example, one reader failing while a generic one works shows only the
     * error dialog.
     */
    public void displayCardReaderInitErrorIfRequired(final Window parent) {
        if (this._readerInitError != null) {
            final MessageDialog md = new MessageDialog(parent);
            md.showMessage(ClientConfig.getString("CardReaderController.reader-error"), ClientConfig.getString("CardReaderController.reader-error-msg") + "\n" + "\n" + "Error: " + this._readerInitError.getMessage() + "\n" + "\n" + "Reader details: " + USBUtils.getDeviceIDString(this._readerInitErrorDevice));
        } else if (this._usbCardReaders.size() == 0) {
            final MessageDialog md = new MessageDialog(parent);
            md.showMessage(ClientConfig.getString("CardReaderController.no-usb-card-reader-found"), ClientConfig.getString("CardReaderController.no-usb-card-reader-found-msg-1") + "\n" + "\n" + ClientConfig.getString("CardReaderController.no-usb-card-reader-found-msg-2"));
        } else if (this._unknownReaderDevice != null) {
            final MessageDialog md = new MessageDialog(parent);
            md.showMessage(ClientConfig.getString("CardReaderController.uncertified-usb-card-reader"), ClientConfig.getString("CardReaderController.uncertified-usb-card-reader-msg-1") + " " + ClientConfig.getString("CardReaderController.uncertified-usb-card-reader-msg-2") + " " + ClientConfig.getString("CardReaderController.uncertified-usb-card-reader-msg-3") + "\n" + "\n" + "Reader details: " + USBUtils.getDeviceIDString(this._unknownReaderDevice));
        }
    }

    /**
     * Gating happens in the synchronized block; the wake-up and the network authentication run
     * after the lock is released.
     */
    private void handleCardSwipe(final byte[] data) {
        // Checking and disabling in one locked step means two quick swipes cannot both pass the
        // enabled check; the first one turns login off before releasing the lock.
        synchronized (this) {
            // A swipe while logged in means logout, whatever the enabled flag says.
            if (ClientGlobal.getInstance().isUserLoggedIn()) {
                logger.debug("Card wipe while user is logged in. Trigger logout.");
                this._controller.bringToForegroundIfRequired();
                this._controller.userRequestedExit();
                return;
            } else if (!this.isCardReaderLoginEnabled()) {
                logger.debug("Card login currently disabled. Ignore card swipe.");
                return;
            } else {
                // The reader can be enabled while CARD is not an allowed auth mode; such swipes
                // are dropped without changing any flag.
                if (!ClientConfig.getInstance().getAllowedAuthModes().contains("CARD")) {
                    logger.debug("Card authentication not enabled. Ignore card swipe.");
                    return;
                }
                // Claims the login: further swipes are ignored, and isCardReaderLoginInProgress
                // reports true until someone re-enables or disables login.
                this.setCardReaderLoginEnabled(false, true);
            }
        }

        // wake the device from stand-by, looked up by reflection as older frameworks lack it
        try {
            logger.debug("attempting wake up from stand-by");
            final Class energyStatusClass = Class.forName("jp.co.velralio.dsdk.util.EnergyStatus");
            final Method getInstance = energyStatusClass.getMethod("getInstance", null);
            final Object energyStatus = getInstance.invoke(null, null);
            final Method setStbyOpeOn = energyStatusClass.getMethod("setStbyOpeOn", null);
            setStbyOpeOn.invoke(energyStatus, null);
        } catch (final Exception ex) {
            // Any reflection failure is only logged, and authentication still goes ahead.
            logger.info("wake up not possible -- pre v10 framework? (" + ex.getMessage() + ")");
        }

        // Decodes the bytes with the platform default charset, and only the length is logged.
        final String cardData = new String(data);
        logger.debug("Card data read, length: " + cardData.length());

        this._controller.reportActivity("card swipe");

        try {
            // The first attempt sends an empty PIN; the server decides whether a PIN is needed.
            this.doCardLogin(cardData, "");
        } catch (final Exception e) {
            // Exceptions are caught inside doCardLogin, so this mainly catches failures from the
            // keyboard or dialog setup.
            this._controller.restartDueToError("Error occcurred performing card authentication: " + e.getMessage(), e);
        }
    }

    // this method to be called by handleCardSwipe and (recursively) by the pin
    // login result
    private void doCardLogin(final String cardNumber, final String pin) {
        // Closing this dialog re-enables card login and clears the in-progress flag. Every failure
        // path that shows it therefore returns the reader to the idle state once the user
        // dismisses it.
        final MessageDialog md = new MessageDialog(this._controller.getRootFrame(), new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                CardReaderController.this.setCardReaderLoginEnabled(true, false);
            }
        });
        Hashtable authResult;
        String status;
        try {
            // A Hashtable is expected; a result of the wrong type fails the casts and lands in the
            // catch below, which restarts.
            authResult = this._controller.getConnection().authenticateUserWithCard(cardNumber, pin);
            status = (String) authResult.get("status");

            final Integer autoReleasedJobsCount = (Integer) authResult.get("autoReleasedJobs");
            // A missing autoReleasedJobs entry counts as 0.
            int autoReleasedJobs = autoReleasedJobsCount == null ? 0 : autoReleasedJobsCount.intValue();

            logger.debug("authenticateUserWithCard: " + status);

            // On success the login flags are left disabled and in progress; re-enabling is up to
            // other callers.
            if ("SUCCESS".equals(status)) {
                final String authUser = (String) authResult.get("userName");
                this._controller.userAuthenticated(authUser, "", autoReleasedJobs);
                return;
            } else if ("PIN_REQUIRED".equals(status)) {
                logger.debug("swipe card authentication: pin required");
                try {
                    // The one second pause happens only when bringToForegroundIfRequired returns
                    // true.
                    if (this._controller.bringToForegroundIfRequired()) {
                        // add some time after bringing to the foreground to
                        // allow some time for the keyboard to appear after
                        // bringing to the foreground
                        try {
                            Thread.sleep(1000);
                        } catch (final InterruptedException e) {}
                    }

                    final RicohUtils.SoftKeyboardResultListener pinResultListener = new RicohUtils.SoftKeyboardResultListener() {
                        public void result(final String s) {
                            // A null result means the keyboard was cancelled, so login is
                            // re-enabled directly. A blank PIN shows the failure dialog, which
                            // re-enables on close. Any other text re-runs authentication with that
                            // PIN and a new dialog.
                            if (s != null) {
                                if (s.trim().length() == 0) {
                                    md.showMessage(ClientConfig.getString("AuthIDAndPinDialog.login-failed"), ClientConfig.getString("AuthIDAndPinDialog.login-unable") + "\n" + "\n" + ClientConfig.getString("AuthIDAndPinDialog.pin-required"));
                                    return;
                                }
                                CardReaderController.this.doCardLogin(cardNumber, s);
                            } else {
                                CardReaderController.this.setCardReaderLoginEnabled(true, false);
                            }
                        }
                    };

                    try {
                        RicohUtils.displaySoftKeyboard(this._controller.getRootFrame(), ClientConfig.getString("CardReaderController.enter-pin"), "", 20, true, pinResultListener);
                    } catch (final Exception e) {
                        logger.debug("Unable to open keyboard. We may still be in background. Wait and try again", e);
                        // On failure the keyboard is retried once, four seconds later, on a daemon
                        // thread. A second failure restarts the controller instead of re-enabling
                        // login.
                        final Thread t = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(4000);
                                } catch (final InterruptedException e) {}
                                try {
                                    RicohUtils.displaySoftKeyboard(CardReaderController.this._controller.getRootFrame(), ClientConfig.getString("CardReaderController.enter-pin"), "", 20, true, pinResultListener);
                                } catch (final Throwable t) {
                                    CardReaderController.this._controller.bringToForegroundIfRequired();
                                    CardReaderController.this._controller.restartDueToError(ClientConfig.getString("CardReaderController.cannot-open-keyboard-pin"), t);
                                }
                            }
                        }, "card-pin-keyboard-" + System.currentTimeMillis());
                        t.setDaemon(true);
                        t.start();
                    }
                } catch (final Throwable e) {
                    this._controller.bringToForegroundIfRequired();
                    this._controller.restartDueToError(ClientConfig.getString("CardReaderController.cannot-open-keyboard-pin"), e);
                }
                // The flags stay disabled and in progress here; only the keyboard listener or its
                // dialog re-enables them.
                return;
            } else if ("UNKNOWN_CARD_REQUEST_ASSOCIATION".equals(status)) {
                logger.debug("swipe card authentication: card association requested");
                // The association and new-PIN dialogs take over the flow; no flag is reset on
                // these paths.
                this._controller.bringToForegroundIfRequired();
                final CardAssociationYesNoDialog dialog = new CardAssociationYesNoDialog(this._controller.getRootFrame(), cardNumber);
                this._controller.showAndStartDialogAndCloseOtherWindows(dialog);
                return;
            } else if ("NEW_PIN_REQUIRED".equals(status)) {
                logger.debug("swipe card authentication: new pin required");
                this._controller.bringToForegroundIfRequired();
                final PinAssociationDialog dialog = new PinAssociationDialog(this._controller.getRootFrame(), cardNumber, false);
                this._controller.showAndStartDialogAndCloseOtherWindows(dialog);
                return;
            }
        } catch (final Exception e) {
            // Any exception from authentication or from reading the result ends in a restart, not
            // a login failure dialog.
            logger.debug("Exception: " + e.getMessage());
            this._controller.bringToForegroundIfRequired();
            this._controller.restartDueToError(ClientConfig.getString("CardReaderController.error-while-authenticating") + " " + e.getMessage(), e);
            return;
        }

        String errorMsg;

        // Reached only for statuses not handled above. For example, ACCESS_DENIED and FAILED get
        // fixed texts, while anything else uses the server's statusMessage or a generic text.
        this._controller.bringToForegroundIfRequired();
        if ("ACCESS_DENIED".equals(status)) {
            errorMsg = ClientConfig.getString("CardReaderController.access-denied");
        } else if ("FAILED".equals(status)) {
            errorMsg = ClientConfig.getString("CardReaderController.bad-authentication");
        } else {
            // Just display the status message
            errorMsg = (String) authResult.get("statusMessage");
            if (StringUtils.isBlank(errorMsg)) {
                errorMsg = ClientConfig.getString("CardReaderController.unknown-login-error");
            }
        }
        logger.debug("Unable to Login: status=" + status + ", statusMessage=" + errorMsg);

        // The user sees this message and dismisses it, and that re-enables card login through the
        // dialog listener.
        md.showMessage(ClientConfig.getString("AuthIDAndPinDialog.login-failed"), errorMsg);
    }

    /**
     * Holds the object lock for up to three seconds while waiting, so a swipe's gating block waits
     * until shutdown returns.
     */
    synchronized public void shutdownCardReadersIfRequired() {
        if (this._usbDeviceManager == null) {
            return;
        }

        logger.debug("Shutting down card readers");

        // Snapshots are taken because the fields are reset below, possibly before the background
        // thread runs.
        final UsbDeviceManager threadUsbDeviceManager = this._usbDeviceManager;
        final List threadUsbCardReadersCopy = new ArrayList(this._usbCardReaders);
        final Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    System.out.println("Shutting down card readers thread");

                    // First clear all listeners before trying to release
                    // readers
                    for (final Iterator iterator = threadUsbCardReadersCopy.iterator(); iterator.hasNext();) {
                        final CardReaderService reader = (CardReaderService) iterator.next();
                        try {
                            System.out.println("Clearing listeners for reader: " + reader);
                            reader.clearListeners();
                        } catch (final Throwable e) {
                            System.out.println("Error occurred clearing listeners for reader: " + reader);
                            e.printStackTrace();
                        }
                    }

                    for (final Iterator iterator = threadUsbCardReadersCopy.iterator(); iterator.hasNext();) {
                        final CardReaderService reader = (CardReaderService) iterator.next();
                        try {
                            System.out.println("Stopping reader: " + reader);
                            reader.stopReader();
                            System.out.println("Releasing USB interface for: " + reader);
                            // Each reader is stopped before its interface is released; a failure
                            // on one reader is printed and the loop continues.
                            reader.releaseUsbInterface();
                        } catch (final Throwable e) {
                            System.out.println("Error occurred releasing USB interface for reader: " + reader);
                            e.printStackTrace();
                        }
                        iterator.remove();
                    }

                    threadUsbCardReadersCopy.clear();
                    // The manager is closed only after every reader in the snapshot has been
                    // handled.
                    threadUsbDeviceManager.close();

                    System.out.println("Card reader shutdown complete");
                } catch (final Throwable t) {
                    System.out.println("Error shutting down card-reader thread. " + t);
                    t.printStackTrace();
                }
            }
        }, "card-shutdown-" + System.currentTimeMillis());
        t.setDaemon(true);
        t.start();

        // Resetting here, not in the thread, lets initialiseCardReadersIfRequired start fresh as
        // soon as this method returns.
        this._usbCardReaders.clear();
        this._usbDeviceManager = null;
        this._readerInitError = null;
        this._readerInitErrorDevice = null;
        this._unknownReaderDevice = null;
        RicohUtils.unlockPowerOff();
        try {
            logger.debug("Wait up to 3 secs for card readers to shutdown.");
            // If release takes longer than three seconds the method returns anyway. The daemon
            // thread keeps working and does not hold the JVM open.
            t.join(3000);
        } catch (final InterruptedException e) {}
        logger.debug("Card Controller shutdown complete.");
    }

    synchronized private boolean isCardReaderLoginEnabled() {
        return this._cardReaderLoginEnabled;
    }

    /**
     * Nested lock order is this object, then the list. When enabling, every reader is asked to
     * clear partial card data, so leftovers from before are not merged into the next swipe.
     */
    synchronized private void setCardReaderLoginEnabled(final boolean cardReaderLoginEnabled, final boolean cardReaderLoginInProgress) {
        logger.debug("Set Card Reader Login Enabled: " + cardReaderLoginEnabled + ", in progress: " + cardReaderLoginInProgress);
        this._cardReaderLoginEnabled = cardReaderLoginEnabled;
        this._cardReaderLoginInProgress = cardReaderLoginInProgress;
        if (cardReaderLoginEnabled) {
            synchronized (this._usbCardReaders) {
                for (final Iterator iterator = this._usbCardReaders.iterator(); iterator.hasNext();) {
                    final CardReaderService reader = (CardReaderService) iterator.next();
                    reader.clearPartialCardData();
                }
            }
        }
    }

    /**
     * Marks the reader idle: swipes are accepted again and no login is in progress.
     */
    public void enableCardReaderLogin() {
        setCardReaderLoginEnabled(true, false);
    }

    synchronized public boolean isCardReaderLoginInProgress() {
        return this._cardReaderLoginInProgress;
    }

    /**
     * Ignores swipes without a user logged in and clears in-progress; a swipe while logged in
     * still logs out.
     */
    public void disableCardReaderLogin() {
        setCardReaderLoginEnabled(false, false);
    }

}
