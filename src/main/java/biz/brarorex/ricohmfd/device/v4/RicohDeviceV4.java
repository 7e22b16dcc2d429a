/*
 * Connects the device SDK's external login and job detection to the application's session model.
 * onInitXlet registers a login module, a detection listener, a panel-ownership listener and, where
 * the panel class exists, a logout key listener; onDestroyXlet removes them again. unlock and lock
 * log the device in and out through the shared login context. Between beginDeviceMonitoring and
 * endDeviceMonitoring, receive folds copy, print, scan and fax events into one JobDetails, writes
 * it to a file after each event, and asks the inherited job listener whether the user may go on.
 * The time of the last usage event drives the in-progress check that endDeviceMonitoring waits on.
 */
package biz.brarorex.ricohmfd.device.v4;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.device.AbstractRicohDevice;
import biz.brarorex.ricohmfd.device.RicohDevice;
import biz.brarorex.ricohmfd.device.SystemEventAdapter;
import biz.brarorex.ricohmfd.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Date;

import jp.co.velralio.dsdk.auth.LoginException;
import jp.co.velralio.dsdk.auth.LoginModuleSetException;
import jp.co.velralio.dsdk.auth.UnsupportedCallbackException;
import jp.co.velralio.dsdk.auth.external.ColorModeName;
import jp.co.velralio.dsdk.auth.external.DetectionCopyEvent;
import jp.co.velralio.dsdk.auth.external.DetectionEvent;
import jp.co.velralio.dsdk.auth.external.DetectionEventListener;
import jp.co.velralio.dsdk.auth.external.DetectionFaxReceiveEvent;
import jp.co.velralio.dsdk.auth.external.DetectionFaxSendEvent;
import jp.co.velralio.dsdk.auth.external.DetectionPrinterEvent;
import jp.co.velralio.dsdk.auth.external.DetectionScannerEvent;
import jp.co.velralio.dsdk.auth.external.DetectionSystem;
import jp.co.velralio.dsdk.auth.external.DuplexModeName;
import jp.co.velralio.dsdk.auth.external.ExternalAuthManager;
import jp.co.velralio.dsdk.auth.external.ExternalCallback;
import jp.co.velralio.dsdk.auth.external.ExternalCallbackHandler;
import jp.co.velralio.dsdk.auth.external.ExternalLoginContext;
import jp.co.velralio.dsdk.auth.external.ExternalLoginModule;
import jp.co.velralio.dsdk.auth.external.LineTypeName;
import jp.co.velralio.dsdk.core.manager.SystemEventListener;
import jp.co.velralio.dsdk.core.manager.SystemEventManager;
import jp.co.velralio.dsdk.panel.event.KeyAdapter;
import jp.co.velralio.dsdk.panel.event.KeyEvent;
import jp.co.velralio.dsdk.panel.event.KeyListener;
import jp.co.velralio.dsdk.system.SysEventManager;
import jp.co.velralio.dsdk.xlet.XletContext;

import org.apache.log4j.Logger;

public class RicohDeviceV4 extends AbstractRicohDevice implements DetectionEventListener {
    /**
     * Assigned only in onInitXlet, so onInitXlet must run before any other method here that logs.
     */
    private static Logger logger;
    /**
     * Kept so that onDestroyXlet can unregister the same instance that was registered; stays null
     * if registration never got this far.
     */
    private ExternalLoginModule _externalLoginModule;
    /**
     * Shared by lock, unlock and the zero-stop in updateCountsAndBlockUserIfNecessary; all three
     * call it while holding this object's monitor.
     */
    private ExternalLoginContext _extLoginContext;
    /**
     * Starts true, so a failed logout before any successful login is not reported as an error by
     * lock.
     */
    private boolean _locked = true;
    /**
     * The last single-sided copy record that was appended, held so that a following side-2 event
     * on the same paper can replace it with one duplex record; null when there is nothing to pair.
     */
    private ServerConnection.CopyDetails _lastSide1Copy = null;
    /**
     * One accumulator reused for every session: it is cleared rather than replaced, so the
     * reference handed out by endDeviceMonitoring is the same object that later clears will empty.
     */
    private final ServerConnection.JobDetails _jobDetails = new ServerConnection.JobDetails();
    /**
     * Holds System.currentTimeMillis() of the last copy, print, scan or fax-send event; with 0,
     * isCopyingInProgress compares 5000 ms against the current time and so reports false.
     */
    private long _lastMFPUsagePerformed = 0; // Note, time = 0 => ignore
    /**
     * Held so the same adapter instance can be removed in onDestroyXlet.
     */
    private SystemEventListener _systemEventListener;

    public RicohDeviceV4() {
    }

    /**
     * Initialisation failures that would leave copy control unusable surface as
     * RicohDeviceInitException; any other Throwable is logged and swallowed, so the method then
     * returns normally with only part of the setup done.
     */
    public synchronized void onInitXlet(XletContext ctx) throws RicohDevice.RicohDeviceInitException {
        try {
            if (logger == null) {
                logger = Logger.getLogger(RicohDeviceV4.class);
            }
            // Start 10.x SDK //
            try {
                logger.debug("registering key listener");

                // The panel class is looked up by name and called through reflection, so a missing
                // class or method only ends this inner try; the login setup below still runs.
                Class operationPaneClass = Class.forName("jp.co.velralio.dsdk.panel.OperationPanel");

                Method getInstance = operationPaneClass.getMethod("getInstance", new Class[0]);
                // getInstance is static, so the target passed to invoke is null.
                Object operationPanelInstance = getInstance.invoke(null, null);

                Method addKeyListener = operationPaneClass.getMethod("addKeyListener",
                        new Class[] {KeyListener.class});
                // Passes the same field instance that onDestroyXlet later removes, so removal can
                // match it.
                addKeyListener.invoke(operationPanelInstance, new Object[] {_logoutKeyListener});

            } catch (Exception ex) {
                logger.info("Unable to register logout key listener, probably pre 10.x SDK: " + ex);
            }
            // End 10.x SDK //

            logger.debug("Initializing external login module");
            // The module is created first but stored in _externalLoginModule only after both
            // registration and context creation succeed.
            ClientExternalLoginModule extLoginModule = new ClientExternalLoginModule();
            // Register as counter device (normal login type)
            try {
                logger.debug("Registering external login module (normal).");
                // The byte argument selects the login type; the same value 0 must be passed to
                // removeExternalLoginModule in onDestroyXlet.
                ExternalAuthManager.addExternalLoginModule(extLoginModule, (byte) 0);
            } catch (final Throwable e) {
                logger.error("Error registering custom external login module (normal). " + e.getMessage(), e);
                // Any Throwable from registration is wrapped here, and the outer catch rethrows it
                // unchanged, so the caller receives both the admin text and the panel text.
                throw new RicohDevice.RicohDeviceInitException(
                        // The debug message (for admin)
                        "The MFP is not correctly configured. Ensure that the 'External Optional Counter Type' setting (SP-5113-2) is set to 'Expansion Device 1'. (This is an internal MFP setting that can only be changed by a copier technician.) Also ensure that authentication is set to 'Off' via \"User/Tools Counter->System Settings->Administrator Tools->User Authentication Management\".The Ricoh Embedded setup guide describes the installation steps and requirements."
                        ,
                        // The human friendly message to display on the panel
                        "The MFP is not correctly configured. Without re-configuration the following limitations may exist:\n\n - When users run out of credit, their current copy job is not cancelled\n - Cannot restrict users from color photocopying\n\nTo resolve this please ensure that 'External Optional Counter Type' setting (SP-5113-2) is set to 'Expansion Device 1'. (This is an internal MFP setting that can only be changed by a copier technician) Also ensure that authentication is set to 'Off' via \"User/Tools Counter->System Settings->Administrator Tools->User Authentication Management\".\n\nPress OK to use with limited functionality.",
                        e);
            }
            try {
                logger.debug("Creating login context.");
                // The context binds the module just registered; its login and logout calls later
                // serve as unlock and lock, and setRemain serves as the zero-stop.
                _extLoginContext = new ExternalLoginContext(extLoginModule, new ExternalCallbackHandler() {
                    public void handle(ExternalCallback[] callbacks) throws IOException, UnsupportedCallbackException {
                    }
                });
            } catch (LoginException e) {
                logger.error("Error setting up login context. " + e.getMessage(), e);
                throw new RicohDevice.RicohDeviceInitException(
                        // The human friendly message to display on the panel
                        "Unable to initialize copier login context. " + e.getMessage(),
                        // The debug message (for the admin)
                        "Unable to initialize copier login context. " + e.getMessage(), e);
            }
            // Reached only when both steps above succeeded, so a non-null module here is always a
            // registered one.
            _externalLoginModule = extLoginModule;
            // From here on receive is called for every detection event the system reports.
            DetectionSystem.addDetectionEventListener(this);
            // Tracks panel ownership so that the bring-to-front thread can skip its request when
            // the app already holds the panel.
            _systemEventListener = new SystemEventAdapter() {
                public boolean askPanelOwner() {
                    // Synchronises on the outer instance, not on the adapter, because _appHasFocus
                    // is read under the outer monitor in bringApplicationToFrontInThread.
                    synchronized (RicohDeviceV4.this) {
                        _appHasFocus = true;
                    }
                    // Returning true agrees to take the panel; askPanelRelease likewise always
                    // agrees to give it up.
                    return true;
                }

                public boolean askPanelRelease() {
                    synchronized (RicohDeviceV4.this) {
                        _appHasFocus = false;
                    }
                    return true;
                }
            };
            SystemEventManager.getInstance().addListener(_systemEventListener);

        } catch (RicohDevice.RicohDeviceInitException ex) {
            // Rethrown before the generic catch so that the Throwable handler below does not log
            // and swallow it.
            throw ex;
        } catch (Throwable ex) {
            logger.error("Error handling onInitXlet: " + ex, ex);
        }
    }

    /**
     * Locks first so that the device is logged out before its listeners and login module go away.
     * Each removal has its own try, so one failure does not skip the removals after it.
     */
    public synchronized void onDestroyXlet() {
        logger.debug("onDestroyXlet");
        lock();
        try {
            DetectionSystem.removeDetectionEventListener(this);
        } catch (Exception e) {
            logger.error("Error unregistering detection listener. " + e.getMessage(), e);
        }
        try {
            if (_externalLoginModule != null) {
                // Same module instance and same login-type byte as the registration in onInitXlet;
                // skipped when initialisation stopped before the module was stored.
                ExternalAuthManager.removeExternalLoginModule(_externalLoginModule, (byte) 0);
            }
        } catch (LoginModuleSetException e) {
            logger.error("Error unregistering custom external login module (normal). " + e.getMessage(), e);
        }

        try {
            if (_systemEventListener != null) {
                SystemEventManager.getInstance().removeListener(_systemEventListener);
            }
        } catch (Exception e) {
            logger.error("Error unregistering system event listener. " + e.getMessage(), e);
        }

        // Start 10.x SDK //
        try {
            logger.debug("removing key listener");

            // Mirrors the reflective registration in onInitXlet; where the panel class is absent
            // this only logs at info level.
            Class operationPaneClass = Class.forName("jp.co.velralio.dsdk.panel.OperationPanel");

            Method getInstance = operationPaneClass.getMethod("getInstance", new Class[0]);
            Object operationPanelInstance = getInstance.invoke(null, null);

            Method removeKeyListener = operationPaneClass.getMethod("removeKeyListener",
                    new Class[] {KeyListener.class});
            removeKeyListener.invoke(operationPanelInstance, new Object[] {_logoutKeyListener});

        } catch (Exception ex) {
            logger.info("Unable to remove key listener, probably pre 10.x SDK: " + ex);
        }
        // Stop 10.x SDK //
        logger.debug("Completed onDestroyXlet");
    }

    /**
     * Tells callers that this device can stop output mid-job, which
     * updateCountsAndBlockUserIfNecessary does through setRemain(false).
     */
    public boolean supportsZeroStop() {
        return true;
    }

    /**
     * Starts a session from empty: the record count and the pending side-1 copy are both reset, so
     * a side-2 event from an earlier session cannot pair with anything.
     */
    public synchronized void beginDeviceMonitoring() {
        logger.debug("Begin device monitoring");
        _jobDetails.clear();
        _lastSide1Copy = null;
    }

    /**
     * Waits outside the monitor, so receive can keep appending while this loops. For example, if
     * the last event came at 10,000 ms and it is now 13,000 ms, isCopyingInProgress holds until
     * 15,000 ms, giving about three one-second sleeps. Each new event pushes the end back by five
     * seconds.
     */
    public ServerConnection.JobDetails endDeviceMonitoring() {
        logger.debug("End device monitoring: " + _jobDetails);
        while (isCopyingInProgress()) {
            try {
                logger.debug("Waiting for job to complete.");
                // An interrupt only cuts one sleep short; the loop still runs until no event has
                // arrived for five seconds.
                Thread.sleep(1000); // Wait for final copy
            } catch (InterruptedException e) {
                // dont care
            }
        }
        synchronized (this) {
            // Returns the live shared object, not a copy, so a later cleanupDeviceMonitoring or
            // beginDeviceMonitoring empties what the caller holds.
            return _jobDetails;
        }
    }

    public void cleanupDeviceMonitoring() {
        logger.debug("Cleanup device monitoring");
        // Clears the same object that endDeviceMonitoring returned, which ends that session's
        // data.
        _jobDetails.clear();
        if (logger.isDebugEnabled()) {
            logger.debug("Jobs cleared.");
        }
        synchronized (this) {
            _lastSide1Copy = null;
        }
        logger.debug("Cleanup done");
    }

    /**
     * Passes the running totals to the inherited job listener; a false result from completedCopies
     * means the user may not continue. Output is then stopped with setRemain(false) and the app is
     * pulled forward. With no listener set, nothing is blocked. The argument is used only in the
     * log text.
     */
    private void updateCountsAndBlockUserIfNecessary(String deviceFunction) {
        if (getDeviceJobListener() != null && !getDeviceJobListener().completedCopies(_jobDetails)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Force " + deviceFunction + " to stop.");
            }
            synchronized (this) {
                try {
                    // Called under the monitor because lock and unlock use the same login context;
                    // a failure here is logged and the bring-to-front still runs.
                    _extLoginContext.setRemain(false);
                } catch (Exception e) {
                    logger.error("Error occurred trying to perform zero stop: " + e.getMessage(), e);
                }
            }

            // 10.x SDK! Bring application into focus
            bringApplicationToFrontInThread();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * jp.co.velralio.dsdk.auth.external.DetectionEventListener#receive(jp.co.velralio
     * .dsdk.auth.external.DetectionEvent)
     */
    public void receive(DetectionEvent event) {
        // Every Throwable is caught at the end, so a bad event is logged and never propagates back
        // into the SDK's detection dispatch.
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Received event: " + event);
                logger.debug("isDeviceFunction: Copier = " + ClientConfig.getInstance().isDeviceFunctionCopier() + ", Scan = "
                        + ClientConfig.getInstance().isDeviceFunctionScanner() + ", Fax = " + ClientConfig.getInstance().isDeviceFunctionFax());
            }
            // Print events are counted exactly like copies, including the duplex pairing, and both
            // only when the copier function is enabled.
            if (event instanceof DetectionCopyEvent || event instanceof DetectionPrinterEvent) {
                String paperSize;
                int copySide;
                boolean grayscale;
                if (event instanceof DetectionCopyEvent) {
                    DetectionCopyEvent copyEvent = (DetectionCopyEvent) event;
                    // The configured small paper size is handed to the paper-name lookup as a
                    // default.
                    String defaultSmallPaperSize = ClientConfig.getInstance().getPaperSizeSmall();
                    // Interpret event
                    copySide = DetectionEventUtils.getCopySide(copyEvent.getDuplexMode());
                    paperSize = DetectionEventUtils.getPaperName(copyEvent.getPaperSize(), defaultSmallPaperSize);
                    grayscale = DetectionEventUtils.isGrayscale(copyEvent.getColorMode());
                    if (logger.isDebugEnabled()) {
                        logger.debug("Copy event - Paper: " + paperSize + ", Grayscale: " + grayscale + "(" + DetectionEventUtils.getColorModeName(copyEvent.getColorMode()) + ")" + ", CopySide: "
                                + copySide + ", Count: " + copyEvent.getCount() + ", LastSide1Copy: " + _lastSide1Copy + ", User ID: " + copyEvent.getUserId());
                    }
                } else {
                    DetectionPrinterEvent printEvent = (DetectionPrinterEvent) event;
                    String defaultSmallPaperSize = ClientConfig.getInstance().getPaperSizeSmall();
                    // Interpret event
                    copySide = DetectionEventUtils.getCopySide(printEvent.getDuplexMode());
                    paperSize = DetectionEventUtils.getPaperName(printEvent.getPaperSize(), defaultSmallPaperSize);
                    grayscale = DetectionEventUtils.isGrayscale(printEvent.getColorMode());
                    if (logger.isDebugEnabled()) {
                        logger.debug("Print event - Paper: " + paperSize + ", Grayscale: " + grayscale + "(" + DetectionEventUtils.getColorModeName(printEvent.getColorMode()) + ")" + ", CopySide: "
                                + copySide + ", Count: " + printEvent.getCount() + ", LastSide1Copy: " + _lastSide1Copy + ", User ID: " + printEvent.getUserId());
                    }
                }
                // The usage time is set before the function check, so even events that are not
                // counted keep isCopyingInProgress true for five seconds.
                synchronized (this) {
                    _lastMFPUsagePerformed = System.currentTimeMillis();
                }
                if (ClientConfig.getInstance().isDeviceFunctionCopier()) {
                    ServerConnection.CopyDetails lastSide1Copy;
                    synchronized (this) {
                        lastSide1Copy = _lastSide1Copy;
                    }
                    // Pairing needs side 2, a pending side-1 record and an equal paper name. For
                    // example, A4 side 1 then A4 side 2 becomes one duplex record of count 2;
                    // Letter side 2 after an A4 side 1 goes to the else branch instead.
                    if (copySide == 2 && lastSide1Copy != null && lastSide1Copy.getPaperSize().equals(paperSize)) {
                        // This is side 2 of side 1, not card 2 of duplex!
                        logger.debug("This is the second side, reverse the previous single side");
                        // The side-1 record was already appended, so it is subtracted first to
                        // avoid counting that sheet twice.
                        _jobDetails.subtractCopyDetails(lastSide1Copy);
                        // The duplex sheet counts as grayscale only if both sides were: a colour
                        // side 1 forces false whatever this side reports.
                        ServerConnection.CopyDetails currentDuplexCopy = new ServerConnection.CopyDetails(paperSize, true, lastSide1Copy.isGrayScale() ? grayscale : false,
                                2);
                        _jobDetails.appendCopyDetails(currentDuplexCopy);
                        synchronized (this) {
                            // Cleared so that a further side-2 event cannot pair with the same
                            // side-1 record again.
                            _lastSide1Copy = null;
                        }
                    } else {
                        // A side-2 event that cannot be paired is still recorded as duplex, with
                        // count 1.
                        ServerConnection.CopyDetails currentCopy = new ServerConnection.CopyDetails(paperSize, copySide == 2, grayscale, 1);
                        _jobDetails.appendCopyDetails(currentCopy);
                        synchronized (this) {
                            // Only a single-sided record is kept for pairing; a duplex one clears
                            // any earlier pending record.
                            _lastSide1Copy = !currentCopy.isDuplex() ? currentCopy : null;
                        }

                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("Copies so far: " + _jobDetails);
                    }
                    // Saving before the listener check means the file already holds this event if
                    // the session ends or the device stops while the user is being blocked.
                    saveIncompleteJobDetails(); // Make sure that job details are saved before update user count
                    updateCountsAndBlockUserIfNecessary("copier");
                }
            } else if (event instanceof DetectionScannerEvent) {
                DetectionScannerEvent scannerEvent = (DetectionScannerEvent) event;
                ColorModeName colorMode = scannerEvent.getColorMode();
                int count = scannerEvent.getCount();
                int scanSize = scannerEvent.getScanSize();
                String userId = scannerEvent.getUserId();

                if (logger.isDebugEnabled()) {
                    logger.debug("Scan event - scanSize " + scanSize + ", Color mode: " + colorMode + ", Count: " + count + ", User ID: " + userId);
                }
                synchronized (this) {
                    _lastMFPUsagePerformed = System.currentTimeMillis();
                }
                if (ClientConfig.getInstance().isDeviceFunctionScanner()) {
                    // Create the job details ...
                    ServerConnection.ScanJobDetails currentScan = new ServerConnection.ScanJobDetails("", count);
                    _jobDetails.appendScanDetails(currentScan);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Scans so far: " + _jobDetails);
                    }
                    saveIncompleteJobDetails(); // Make sure that job details are saved before update user count
                    updateCountsAndBlockUserIfNecessary("scanner");
                }
            } else if (event instanceof DetectionFaxSendEvent) {
                DetectionFaxSendEvent faxSendEvent = (DetectionFaxSendEvent) event;
                LineTypeName lineType = faxSendEvent.getLineType();
                int sendCount = faxSendEvent.getSendCount();
                int sendTime = faxSendEvent.getSendTime();
                int count = faxSendEvent.getCount();
                String userId = faxSendEvent.getUserId();

                if (logger.isDebugEnabled()) {
                    logger.debug("Fax send event - lineType: " + lineType + ", Send Count: " + sendCount + ", Send Time: " + sendTime + ", Count: " + count + ", User ID: " + userId);
                }
                synchronized (this) {
                    _lastMFPUsagePerformed = System.currentTimeMillis();
                }
                if (ClientConfig.getInstance().isDeviceFunctionFax()) {
                    // Create the job details ...
                    ServerConnection.FaxJobDetails currentFax = new ServerConnection.FaxJobDetails("", sendCount * count);
                    _jobDetails.appendFaxDetails(currentFax);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Faxes so far: " + _jobDetails);
                    }
                    saveIncompleteJobDetails(); // Make sure that job details are saved before update user count
                    updateCountsAndBlockUserIfNecessary("fax");
                    // After a counted fax send, the inherited inactivity timer is switched on
                    // through enableInactivityTimer(true).
                    if (getInactivityTimerEnabler() != null) {
                        getInactivityTimerEnabler().enableInactivityTimer(true);
                    } else {
                        logger.debug("getInactivityTimerEnabler() == null");
                    }
                }
            } else if (event instanceof DetectionFaxReceiveEvent) {
                // Fax receive does not touch the usage time or the job totals; its fields are read
                // only for the debug log.
                DetectionFaxReceiveEvent faxReceiveEvent = (DetectionFaxReceiveEvent) event;
                LineTypeName lineType = faxReceiveEvent.getLineType();
                ColorModeName colorMode = faxReceiveEvent.getColorMode();
                int paperKind = faxReceiveEvent.getPaperKind();
                int paperSize = faxReceiveEvent.getPaperSize();
                DuplexModeName duplexMode = faxReceiveEvent.getDuplexMode();
                int count = faxReceiveEvent.getCount();
                String userId = faxReceiveEvent.getUserId();

                if (logger.isDebugEnabled()) {
                    logger.debug("Fax receive event - lineType: " + lineType + " Color mode: " + colorMode + " Paper Kind: " + paperKind + " Paper Size: " + paperSize + " Duplex Mode: "
                            + duplexMode + " Count: " + count + " User ID: " + userId);
                }
                if (ClientConfig.getInstance().isDeviceFunctionFax()) {
                    logger.debug("_jobDetails.getFaxes().size() = " + _jobDetails.getFaxes().size());
                    // Switches the timer back off only while the session has sent no fax, so a
                    // receive cannot undo what a send in this session turned on.
                    if (_jobDetails.getFaxes().size() == 0) { // Only when no fax has been sent in this session
                        if (getInactivityTimerEnabler() != null) {
                            getInactivityTimerEnabler().enableInactivityTimer(false); // Reset to default
                        } else {
                            logger.debug("getInactivityTimerEnabler() == null");
                        }
                    }

                }
            } else {
                // Event types not handled above are only logged at debug level.
                logger.debug("Detection event: " + event);
            }
        } catch (Throwable ex) {
            logger.error("Error handling detection event: " + ex, ex);
        }
    }

    /*
     * Create a new system thread to perform bring to front.
     */
    private void bringApplicationToFrontInThread() {
        // Waits four seconds before the first attempt and one second before each retry, so five
        // attempts sleep for up to eight seconds in all. The loop ends at the first request that
        // does not throw, or as soon as the app already has focus.
        Thread t = new Thread(new Runnable() {
            private static final int NUM_BRING_TO_FRONT_ATTEMPTS = 5;

            public void run() {
                String productId = ClientConfig.getInstance().getXletProductID();
                // Retry only if the request fails
                for (int i = 0; i < NUM_BRING_TO_FRONT_ATTEMPTS; i++) {
                    try {
                        if (i == 0) {
                            // Longer delay before the first attempt
                            Thread.sleep(4000);
                        } else {
                            Thread.sleep(1000);
                        }

                        // Use our own record of whether we have focus or not
                        synchronized (RicohDeviceV4.this) {
                            // Read under the outer monitor, the same one the panel-ownership
                            // adapter writes under.
                            if (_appHasFocus) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("App already has focus, so don't bring to front.");
                                }
                                break;
                            }
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug("Bring to front - Attempt " + (i + 1) + " / " + NUM_BRING_TO_FRONT_ATTEMPTS);
                        }
                        // A request that throws is logged at debug level and retried until the
                        // attempts run out.
                        SysEventManager.getInstance().requestVisibleXlet(productId);
                        break; // Success!
                    } catch (Exception e) {
                        logger.debug("Failed to bring the application into focus upon running out of credit. " + e.getMessage(), e);
                    }
                }
            }
        }, "bring-to-foreground-a");
        // As a daemon, the thread does not keep the JVM alive while it sleeps between attempts.
        t.setDaemon(true);
        t.start();
    }

    /**
     * File name under the configured home directory, shared by save, read and delete.
     */
    private static final String JOB_STATUS_FILE = "copy-job-status-v4";

    private File getJobStatusFile() {
        ClientConfig conf = ClientConfig.getInstance();
        return new File(conf.getHomeDirectory(), JOB_STATUS_FILE);
    }

    /**
     * Overwrites the file with the whole accumulated JobDetails after every counted event; a write
     * failure is logged and the event is still counted in memory.
     */
    private void saveIncompleteJobDetails() {
        File f = getJobStatusFile();
        try {
            ServerConnection.JobDetails jd;
            synchronized (this) {
                jd = _jobDetails;
            }
            // The object is serialised outside the monitor, so receive is not held up by file I/O.
            IOUtils.serializeObjectToFile(f, jd);
        } catch (Exception e) {
            logger.error("Error writing job status file: " + f.getAbsolutePath() + ". " + e.getMessage(), e);
        }
    }

    /**
     * Deletes the saved job file; the boolean result of delete is ignored.
     */
    public void clearIncompleteSessionJobDetails() {
        File f = getJobStatusFile();
        // Dont care if this isn't deleted
        f.delete();
    }

    /**
     * Returns 0 until the first usage event arrives.
     */
    public synchronized long getDeviceLastInUseTime() {
        return _lastMFPUsagePerformed;
    }

    /**
     * Returns null both when the file is missing and when it cannot be read or cast, so callers
     * cannot tell the two cases apart.
     */
    public ServerConnection.JobDetails getIncompleteSessionJobDetails() {
        File f = getJobStatusFile();
        if (f.exists() && f.isFile()) {
            try {
                return (ServerConnection.JobDetails) IOUtils.deserializeObjectFromFile(f);
            } catch (Exception e) {
                logger.error("Error reading job status file: " + f.getAbsolutePath() + ". " + e.getMessage(), e);
                return null;
            }
        }
        logger.debug("Job details file does not exist.");
        return null;
    }

    /**
     * The window is fixed at 5000 ms after the last usage event; no other signal is consulted.
     */
    public synchronized boolean isCopyingInProgress() {
        long copyFinishTime = _lastMFPUsagePerformed + 5000L;
        boolean inProgress = copyFinishTime > System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            logger.debug("Job in progress: " + inProgress + " Last usage: " + new Date(_lastMFPUsagePerformed));
        }
        return inProgress;
    }

    /**
     * Reports that lock also ends any job in progress; onDestroyXlet calls lock for that reason.
     */
    public boolean lockCancelsInProgressJobs() {
        return true;
    }

    /**
     * _locked becomes true only when logout returns normally. If logout fails, the flag is
     * unchanged and the error is logged only when the device was thought to be unlocked.
     */
    public synchronized void lock() {
        logger.debug("Lock device");
        try {
            if (_extLoginContext != null)
                _extLoginContext.logout();
            // Also set when no context exists, because the null check skips logout without
            // throwing.
            _locked = true;
        } catch (LoginException e) {
            if (!_locked) {
                logger.error("Unable to lock the copier. " + e.getMessage());
            }
        }
        logger.debug("Lock completed");
    }

    /**
     * Mirror of lock: _locked becomes false only after login returns normally, and a failure is
     * logged only while the device is still marked locked.
     */
    public synchronized void unlock() {
        logger.debug("Unlock device");
        try {
            if (_extLoginContext != null)
                _extLoginContext.login();
            _locked = false;
        } catch (LoginException e) {
            if (_locked) {
                logger.error("Unable to unlock the copier. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Written by the panel-ownership adapter and read by the bring-to-front thread, always under
     * the outer monitor.
     */
    private boolean _appHasFocus = false;

    /**
     * Registered and removed reflectively in onInitXlet and onDestroyXlet; only this one key code
     * triggers anything, and every other key is just logged.
     */
    private final KeyListener _logoutKeyListener = new KeyAdapter() {

        /*
         * Event handler when key on LCD/Panel pressed down.
         *
         * @see
         * jp.co.velralio.dsdk.panel.event.KeyAdapter#keyPressed(jp.co.velralio.dsdk.panel
         * .event.KeyEvent)
         */
        @Override
        public void keyPressed(KeyEvent e) {
            try {
                logger.debug("key event: code=" + e.getKeyCode() + ", press=" + e.getKeyPress() + ", type=" + e.getKeyType());

                Controller controller = Controller.getInstance();
                /*
                 * Key code 88 is the logout key and triggers the logout process.
                 */
                if (controller != null && e.getKeyCode() == 88) {
                    // Skipped when no controller instance exists yet; any Throwable is logged so
                    // the panel's key dispatch never sees it.
                    controller.userRequestedExit();
                }
            }
            catch (Throwable t) {
                logger.error("Error handling logout key-press handler: " + t, t);
            }
        }
    };
}
