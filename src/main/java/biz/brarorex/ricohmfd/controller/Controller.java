/*
 * Runs the device-side client through its whole cycle: a startup screen, the welcome screen,
 * login, shared or personal account selection, a credit check, enabling the device for a user
 * session, settling that session's transaction with the server, then logout, inactivity timeout or
 * restart after an error. Dialogs, device callbacks and system events call the public methods
 * here. Each method opens the next screen through showAndStartDialogAndCloseOtherWindows, so one
 * dialog is left on top. Several threads share the current session, current dialog, connection and
 * the pending restart/logout flags. The pending flags change only under _restartAndLogoutLock, and
 * the connection and focus go through synchronized accessors. When the device is enabled, the
 * session's transaction is saved to a file so that the next connectionEstablished can complete it.
 * The expected order is construct, start, then connectionEstablished, then repeated welcome/login
 * cycles, and finally shutdown.
 */
package biz.brarorex.ricohmfd.controller;

import biz.brarorex.extdevice.client.ClientException;
import biz.brarorex.extdevice.client.DeviceUtils;
import biz.brarorex.extdevice.client.DeviceUtils.CreditRemainingResponse;
import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.extdevice.client.ServerConnection.ConnectionException;
import biz.brarorex.extdevice.client.ServerConnection.CopyDetails;
import biz.brarorex.extdevice.client.ServerConnection.DeviceTransactionDetails;
import biz.brarorex.extdevice.client.ServerConnection.FaxCostModel;
import biz.brarorex.extdevice.client.ServerConnection.FaxJobDetails;
import biz.brarorex.extdevice.client.ServerConnection.JobDetails;
import biz.brarorex.extdevice.client.ServerConnection.PriceLine;
import biz.brarorex.extdevice.client.ServerConnection.ScanCostModel;
import biz.brarorex.extdevice.client.ServerConnection.ScanJobDetails;
import biz.brarorex.extdevice.client.ServerConnection.SharedAccount;
import biz.brarorex.extdevice.client.ServerConnection.UserDetails;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.device.RicohDevice;
import biz.brarorex.ricohmfd.device.SystemEventAdapter;
import biz.brarorex.ricohmfd.device.v4.CardReaderController;
import biz.brarorex.ricohmfd.gui.AccountSelectionLongListDialog;
import biz.brarorex.ricohmfd.gui.AccountSelectionPersonalOrWithCodeDialog;
import biz.brarorex.ricohmfd.gui.AccountSelectionShortListDialog;
import biz.brarorex.ricohmfd.gui.AccountSelectionWithCodeDialog;
import biz.brarorex.ricohmfd.gui.AdminUsernamePasswordDialog;
import biz.brarorex.ricohmfd.gui.AuthIDAndPinDialog;
import biz.brarorex.ricohmfd.gui.AuthUsernamePasswordDialog;
import biz.brarorex.ricohmfd.gui.BaseDialog;
import biz.brarorex.ricohmfd.gui.ConfigDialog;
import biz.brarorex.ricohmfd.gui.EnableMFPDialog;
import biz.brarorex.ricohmfd.gui.MessageDialog;
import biz.brarorex.ricohmfd.gui.PrintReleaseDialog;
import biz.brarorex.ricohmfd.gui.StartupDialog;
import biz.brarorex.ricohmfd.gui.WaitForCopierToCompleteDialog;
import biz.brarorex.ricohmfd.gui.WelcomeDialog;
import biz.brarorex.ricohmfd.utils.DeviceManagementUtils;
import biz.brarorex.ricohmfd.utils.IOUtils;
import biz.brarorex.ricohmfd.utils.RicohUtils;
import biz.brarorex.ricohmfd.utils.SimpleTimer;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.velralio.dsdk.core.manager.SystemEventListener;
import jp.co.velralio.dsdk.core.manager.SystemEventManager;
import jp.co.velralio.dsdk.panel.Dialog;
import jp.co.velralio.dsdk.panel.Frame;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;
import jp.co.velralio.dsdk.system.GetOwnerShipException;
import jp.co.velralio.dsdk.system.GetOwnerShipResultException;
import jp.co.velralio.dsdk.system.SysEventManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/*
 * Requirements this class aims to meet:
 * - handle asynchronous triggering between login, release dialog, account selection, etc
 * - restart the xlet (and client) in the case of an error
 * - handle user inactivity (auto-logout)
 * - reconfigure as required when settings change
 * - handle shutdown of client
 */
public class Controller {

  
  private final Logger logger = Logger.getLogger(Controller.class);

  /**
   * Owner of every dialog created here, and the frame whose child windows are closed each time the
   * screen changes.
   */
  private final Frame _rootFrame;
  
  /**
   * Locked whenever no user session is active, and unlocked only in enableDevice once monitoring
   * has begun.
   */
  private final RicohDevice _device;

  /**
   * Started in connectionEstablished, stopped during cleanup and shut down for good in shutdown.
   */
  private final StatusUpdater _statusUpdater;

  /**
   * Runs checkForInactivity. Its period comes from config at construction and is set again on each
   * connectionEstablished.
   */
  private final SimpleTimer _inactivityTimer;
  /**
   * When false, checkForInactivity never logs the user out and only keeps rescheduling itself.
   * Every welcome dialog sets it back to true, and the device can change it through the enabler
   * registered in the constructor.
   */
  private boolean _inactivityTimerEnabled = true;

  /**
   * Kept so that shutdown removes the same listener instance that the constructor registered.
   */
  private final SystemEventListener _systemEventListener;

  /**
   * Null when its constructor threw, so every use is guarded by a null check.
   */
  private final CardReaderController _cardReaderController;

  /**
   * Time in epoch milliseconds of the last reportActivity call. checkForInactivity compares it
   * with the device's own last-in-use time.
   */
  private volatile long _lastUserActivity = 0;

  /**
   * Lets start connect only once. shutdown clears it so that start can be called again.
   */
  private volatile boolean _started = false;
  /**
   * Set by restart and restartDueToError. While it is set, further restart and logout requests are
   * dropped. It is cleared when the startup or welcome dialog has been shown, or when
   * connectionEstablished runs.
   */
  private volatile boolean _restartPending = false;

  /**
   * Set while logoutUser runs, so that a second logout, for example from the inactivity timer and
   * the user at once, is ignored.
   */
  private volatile boolean _logoutPending = false;
  /**
   * Once set, the next logout restarts the client instead of showing the welcome dialog.
   * connectionEstablished clears it.
   */
  private volatile boolean _reconfigurationRequired = false;
  
  /**
   * The dialog most recently passed to showAndStartDialogAndCloseOtherWindows. Device callbacks
   * use it to update the enabled-device screen, and startXlet uses it to reshow an invalid window.
   */
  private volatile Dialog _currentDialog = null;
  /**
   * Used by setReconfigurationRequired to hold off a restart for 3 seconds after a dialog has
   * appeared.
   */
  private volatile long _currentDialogDisplayTime = 0;

  /**
   * Non-null only from enableDevice until the session is completed or discarded. While it is
   * non-null the device is unlocked for the user and its jobs are charged to this session's
   * transaction.
   */
  private volatile UserDeviceSession _currentSession = null;
  
  /**
   * Guards the check-and-set of both pending flags, so that only one restart or logout can claim
   * them at a time.
   */
  private final Object _restartAndLogoutLock = new Object();


  /**
   * Whether this client currently owns the panel. It is read and written only through synchronized
   * accessors.
   */
  private boolean _inFocus = true;

  /**
   * Null before the first connection and after cleanup. A logout that finds it null restarts, and
   * reportActivity does not start the timer while it is null.
   */
  private ServerConnection _connection;

  /**
   * Name of the file in the configured home directory that holds the serialized details of the
   * open transaction.
   */
  private static final String COPIER_TXN_FILE = "copier-txn";
  
  /**
   * The check-and-set runs under the instance monitor so that concurrent callers connect only
   * once. The connection work itself runs outside this block.
   */
  public void start() {
    logger.info("Starting ...");

    synchronized (this) {
      if (_started) {
        logger.debug("Already started.");
        return;
      }
      _started = true;
    }
    establishConnectionAndConfigure();
  }

  /**
   * The device and interrupts are locked and the session dropped before any window opens, so no
   * user can work the device while the client reconnects.
   */
  public synchronized void establishConnectionAndConfigure() {
    try {
      logger.info("Establishing connection ...");
      _device.lock();
      RicohUtils.lockInterrupt();
      _currentSession = null;
      // Passing null closes every child window of the root frame.
      closeAllOpenWindowsExcept(null);

      StartupDialog dialog = new StartupDialog(_rootFrame);
      showAndStartDialogAndCloseOtherWindows(dialog);
      logger.debug("Completed opening startup dialog ...");

      // Cleared only after the startup dialog is showing, so that a restart arriving during setup
      // is still dropped.
      _restartPending = false;
    } catch (Throwable e) {
      restartDueToError("Error occurred when setting up the device. " + e.getMessage(), e);
    }
  }

  /**
   * The connection must be stored first, because every step below reads it through getConnection.
   */
  public void connectionEstablished(ServerConnection connection) {
    try {
      logger.info("Startup completed");
      setConnection(connection);
      _restartPending = false;
      _reconfigurationRequired = false;

      ClientConfig config = ClientConfig.getInstance();

      _inactivityTimer.setPeriodMillis(config.getInactivityTimeMillis());
      _statusUpdater.start();

      // Runs before the welcome dialog, so that a transaction left open by an earlier run reaches
      // the server before a new user can log in.
      processIncompleteTransactionIfRequired();
      
      displayWelcomeDialog();
    } catch (Throwable e) {
      restartDueToError("Error occurred after startup completed. " + e.getMessage(), e);
    }
  }

  /**
   * Resets the client to its idle state: the device is locked, any user is logged out and the
   * session is dropped. The inactivity timer is also stopped, since nobody is logged in to time
   * out.
   */
  public void displayWelcomeDialog() {
    try {
      logger.info("Displaying welcome dialog");

      ClientGlobal g = ClientGlobal.getInstance();
      _device.lock();
      _restartPending = false;
      
      g.logoutUser();
      _currentSession = null;
      _inactivityTimer.stop();
      _inactivityTimerEnabled = true;
      
      RicohUtils.cancelActiveSoftKeyboards();
      
      ClientConfig conf = ClientConfig.getInstance();
      // Card readers are prepared only when card login is allowed and the controller exists.
      // Otherwise power-off is unlocked.
      if (conf.getAllowedAuthModes().contains("CARD") && _cardReaderController != null) {
        _cardReaderController.initialiseCardReadersIfRequired();
      } else {
        RicohUtils.unlockPowerOff();
      }
    
      WelcomeDialog dialog = new WelcomeDialog(_rootFrame);
      // Windows are closed both before showing and again inside
      // showAndStartDialogAndCloseOtherWindows, so nothing left from the previous user stays
      // behind the new welcome screen.
      closeAllOpenWindowsExcept(dialog);
      showAndStartDialogAndCloseOtherWindows(dialog);

      // Card login is switched on only after the welcome dialog is showing, so that any card
      // reader start-up error can be shown on top of it.
      if (_cardReaderController != null) {
        if (conf.getAllowedAuthModes().contains("CARD")) {
          _cardReaderController.displayCardReaderInitErrorIfRequired(dialog);
          _cardReaderController.enableCardReaderLogin();
        } else {
          _cardReaderController.disableCardReaderLogin();
        }
      }
      
    } catch (Throwable e) {
      restartDueToError("Error occurred displaying welcome dialog. " + e.getMessage(), e);
    }
  }

  /**
   * Card login is switched off first, so that a card swipe cannot start a second login while
   * another method is in use. A method other than the three checked here does nothing.
   */
  public void loginMethodSelected(String loginMethod) {
    try {
      logger.info("Login  selected: " + loginMethod);
      if (_cardReaderController != null) {
        _cardReaderController.disableCardReaderLogin();
      }
        
      if ("AUTO_LOGIN".equals(loginMethod)) {
        String autoLoginUser = ClientConfig.getInstance().getAutoLoginUsername();
        if (logger.isDebugEnabled()) {
          logger.debug("Auto-login as: " + autoLoginUser);
        }
        // Auto-login skips authentication: it uses the configured username with an empty password
        // and no auto-released jobs.
        handleLoggedInUser(autoLoginUser, "", 0);
      } else if ("ID".equals(loginMethod)) {
        AuthIDAndPinDialog dialog = new AuthIDAndPinDialog(_rootFrame);
        showAndStartDialogAndCloseOtherWindows(dialog);
      } else if ("USERNAME_PASSWORD".equals(loginMethod)) {
        AuthUsernamePasswordDialog dialog = new AuthUsernamePasswordDialog(_rootFrame);
        showAndStartDialogAndCloseOtherWindows(dialog);
      }
    } catch (Throwable e) {
      restartDueToError("Error occurred after login  selected: " + loginMethod + ". " + e.getMessage(), e);
    }
  }

  public void userAuthenticated(String authenticatedUsername, String password, int autoReleasedJobs) {
    handleLoggedInUser(authenticatedUsername, password, autoReleasedJobs);
  }
  
  public void adminLogin() {
    // In the emulator the credential dialog is skipped and the settings open directly.
    if (RicohUtils.runningInEmulator()) {
      logger.debug("Running in emulator, just show settings.");
      adminAuthenticated();
    } else {
      AdminUsernamePasswordDialog dialog = new AdminUsernamePasswordDialog(_rootFrame);
      showAndStartDialogAndCloseOtherWindows(dialog);
    }
  }
  
  public void adminAuthenticated() {
    // The first listener runs a full restart, which cleans up before reconnecting. The second only
    // reconnects and configures, without the cleanup.
    ConfigDialog dialog = new ConfigDialog(_rootFrame, 
      new ActionListener() {
        public void actionPerformed(ActionEvent e) { 
          restart();
        }
      },
      new ActionListener() {
        public void actionPerformed(ActionEvent e) { 
          establishConnectionAndConfigure();
        }
      });
    
    showAndStartDialogAndCloseOtherWindows(dialog);    
  }

  /**
   * Shared by every login path. It loads the user's details from the server, records the login
   * globally and reports the device as in use. It then picks the next screen: the release station
   * only when that function is configured and release-all-on-login is off, otherwise account
   * selection. With release-all-on-login on, a release-station device goes straight to account
   * selection.
   */
  private void handleLoggedInUser(String userName, String password, int autoReleasedJobs) {
    try {
      logger.info("Logged in as: " + userName);

      ClientGlobal global = ClientGlobal.getInstance();
      UserDetails ud = getConnection().getUserDetails(userName);

      global.loginUser(ud, password);
      updateDeviceStatusSafe(true, false, "User '" + userName + "' logged in");

      ClientConfig conf = ClientConfig.getInstance();
      boolean autoRelease = conf.isReleaseAllOnLogin();

      logger.debug("autoRelease = " + autoRelease);
      // Stored so that reselectCopyOrPrintForLoggedInUser can replay this login with the same
      // count.
      ClientGlobal.getInstance().setAutoReleasedJobs(autoReleasedJobs);
      logger.debug("Number autoRelease jobs = " + autoReleasedJobs);

      if (!autoRelease && conf.isDeviceFunctionReleaseStation()) {
        displayReleaseStation();
      } else {
        handleCopierAccountSelection();
      }
    } catch (Throwable e) {
      restartDueToError("Error occurred handling user login: " + userName + ". " + e.getMessage(), e);
    }
  }

  /**
   * Lets a logged-in user switch between printing and copying without logging in again. Any
   * running session is completed first, and the client restarts instead if that fails. The login
   * flow then runs again with the stored credentials.
   */
  public void reselectCopyOrPrintForLoggedInUser() {
    logger.debug("User reselect copy/print");

    reportActivity("reselect copy/print");

    try {
      if (!completeCurrentCopierSession()) {
        restart();
        return;
      }
      ClientGlobal global = ClientGlobal.getInstance();
      handleLoggedInUser(global.getLoggedInUserName(),
        global.getLoggedInPassword(), global.getAutoReleasedJobs());

    } catch (Throwable e) {
      restartDueToError("Error occurred allowing user to reselect copy/print: " + e.getMessage(), e);
    }
  }

  /**
   * Always true here.
   */
  public boolean supportsBringingAppsToForeground() {
    return true;
  }

  /**
   * Returns false in every case. When the client lacks focus, the request runs on its own thread
   * so the caller is not blocked while it retries.
   */
  public boolean bringToForegroundIfRequired() {
    if (!isInFocus()) {
      
      new Thread(new Runnable() {
        public void run() {
          try {
            logger.debug("bringing app to foreground");
            
            // keep a reference in order to use it out of catch block
            Exception cause = null;
            
            // try for up to 6000ms until requestVisibleXlet succeeds
            long start = System.currentTimeMillis();
            // Retries every 500 ms for up to 6000 ms, about 12 attempts, and stops at the first
            // call that throws neither ownership exception. cause is reset each pass, so after the
            // loop it holds only a failure from the final attempt.
            while(System.currentTimeMillis() - start < 6000) {
              cause = null;
              
              try {
                SysEventManager.getInstance().requestVisibleXlet(ClientConfig.getInstance().getXletProductID());
                
                // Successful call without any exception => bring to foreground seems to work - forget about it
                break;
              } catch (GetOwnerShipException goe) {
                cause = goe;
              } catch (GetOwnerShipResultException gore) {
                cause = gore;
              }
              
              Thread.sleep(500);
            }
            
            if(cause != null) {
              logger.error("failed to bring app to foreground within 6s, last cause:", cause);
            }
          } catch (InterruptedException ie) {
            logger.debug("bring to foreground interrupted");
          } catch (Throwable e) {
            logger.error("Unable bring application to foreground" + e.getMessage(), e);
          }
        }
      }, "bring-to-foreground-b").start();
    } else {
      logger.debug("App is already in focus");
    }
    return false;
  }

  /**
   * Any failure from the request is rethrown as a ClientException with the same message.
   */
  public void bringAppToForeground(String productId) {
    try {
      SysEventManager.getInstance().requestVisibleXlet(productId);
    } catch (Throwable t) {
      throw new ClientException(t.getMessage(), t);
    }
  }
  
  /**
   * Called after login on a release-station device. The foreground request follows the show so the
   * release screen becomes visible if another app has the panel.
   */
  public void displayReleaseStation() {
    try {
      PrintReleaseDialog d = new PrintReleaseDialog(_rootFrame);
      showAndStartDialogAndCloseOtherWindows(d);

      bringToForegroundIfRequired();
    } catch (Throwable e) {
      restartDueToError("Error displaying release station: " + e.getMessage(), e);
    }
  }

  /**
   * Chooses how the user's copies are charged, in this order: an auto-charge shared account, a
   * pick list, code entry, then the personal account. If none applies the client restarts with an
   * error.
   */
  public void handleCopierAccountSelection() {
    try {
      ClientGlobal global = ClientGlobal.getInstance();
      UserDetails ud = global.getLoggedInUserDetails();
      if (StringUtils.isNotBlank(ud.autoChargeToSharedWithId)) {
        // auto charges to the specified shared account
        SharedAccount acc = getConnection().getSharedAccountById(ud.userName, ud.autoChargeToSharedWithId);
        // The auto-charge id points to an account the server did not return, so the session cannot
        // go on.
        if (acc == null) {
          restartDueToError("Cannot find user's auto charged shared account with id: " + ud.autoChargeToSharedWithId, null);
        } else {
          selectedSharedAccount(acc);
        }
      } else if (ud.canChargeSharedFromList) {
        final int maxAcctsForShortList = AccountSelectionShortListDialog.getMaxAccountsForShortList(ud);
        // One account more than the short list can hold is requested. Getting that many back shows
        // the list is too long, without fetching every account. With a short-list limit of 6, 7
        // are requested: 7 returned selects the long list, and 6 or fewer the short list.
        int maxAcctsPlusOne = maxAcctsForShortList + 1;
        List accts = getConnection().getUserSharedAccounts(ud.userName, false, 0, maxAcctsPlusOne);
        if (logger.isDebugEnabled()) {
          logger.debug("Requested the first " + maxAcctsPlusOne + " accounts, got: " + accts.size());
        }

        // short list dialog if all accounts fit, otherwise the long list dialog
        if (accts.size() <= maxAcctsForShortList) {
          AccountSelectionShortListDialog d = new AccountSelectionShortListDialog(_rootFrame, accts);
          showAndStartDialogAndCloseOtherWindows(d);

          bringToForegroundIfRequired();
        } else {
          AccountSelectionLongListDialog d = new AccountSelectionLongListDialog(_rootFrame);
          showAndStartDialogAndCloseOtherWindows(d);

          bringToForegroundIfRequired();
        }
      } else if (ud.canChargeSharedWithCode) {
        // shows personal/shared/code options
        AccountSelectionPersonalOrWithCodeDialog d = new AccountSelectionPersonalOrWithCodeDialog(_rootFrame);
        showAndStartDialogAndCloseOtherWindows(d);

        bringToForegroundIfRequired();
      } else if (ud.canChargePersonal) {
        // charges to the personal account
        selectedPersonalAccount();
      } else {
        restartDueToError("No supported account selection options for user: " + global.getLoggedInUserName(), null);
      }
    } catch (Throwable e) {
      restartDueToError("Error initiating account selection: " + e.getMessage(), null);
    }
  }

  /**
   * Used when entering a code is the only account selection option, so the code entry dialog opens
   * directly.
   */
  public void selectAccountUsingCodeOnlySelectionOption() {
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Displaying account code entry (only option)");
      }
      AccountSelectionWithCodeDialog d = new AccountSelectionWithCodeDialog(_rootFrame);
      showAndStartDialogAndCloseOtherWindows(d);
    } catch (Throwable e) {
      restartDueToError("Error occurred selecting account by code. " + e.getMessage(), e);
    }
  }

  /**
   * The shared account is cleared, so the balance check below charges the personal account through
   * an empty shared account id.
   */
  public void selectedPersonalAccount() {
    try {
      logger.info("User selected personal account");
      ClientGlobal g = ClientGlobal.getInstance();
      g.setSelectedSharedAccount(null);
      checkAccountBalanceAndEnableDevice();
    } catch (Throwable e) {
      restartDueToError("Error occurred after selecting to user personal account." + e.getMessage(), e);
    }
  }

  public void selectedSharedAccount(SharedAccount acct) {
    try {
      logger.info("User selected shared account: " + acct.getFullAccountName());
      ClientGlobal g = ClientGlobal.getInstance();
      g.setSelectedSharedAccount(acct);
      checkAccountBalanceAndEnableDevice();
    } catch (Throwable e) {
      restartDueToError("Error occurred after selecting shared account." + e.getMessage(), e);
    }

  }

  /**
   * Opens a server transaction for the chosen account, then loads page, scan and fax costs for the
   * enabled functions. It checks that the credit covers at least one reference page, builds the
   * session and enables the device. Too little credit shows a message and logs out. Any other
   * server refusal restarts the client.
   */
  private void checkAccountBalanceAndEnableDevice() {
    try {
      ClientGlobal global = ClientGlobal.getInstance();
      ServerConnection conn = getConnection();
      final String userName = global.getLoggedInUserName();
      final String emailAddress = global.getLoggedInUserDetails().emailAddress;
      // An empty id stands for the personal account.
      String selectedSharedAccountId = (global.getSelectedSharedAccount() != null ? global.getSelectedSharedAccount().sharedAccountId : "");

      logger.info("Checking account balance for user: " + userName + " Account: " + global.getSelectedAccountDescription());

      final DeviceTransactionDetails txnDetails = conn.beginDeviceTransaction(userName, selectedSharedAccountId);

      if (!txnDetails.isSuccess()) {
        if ("NO_CREDIT".equals(txnDetails.status)) {
          displayNoCreditForCopyingAndLogout();
          return;
        } else {
          restartDueToError("Unexpected error starting device transaction: " + txnDetails.statusMessage, null);
          return;
        }
      }
      
      ClientConfig config = ClientConfig.getInstance();
      // Every paper size and option combination that can be priced. Copier costs for all of them
      // are fetched in one call below.
      Collection plComb = DeviceUtils.buildPriceLineCombinations(
        config.getSupportedPaperSizes(), false, false);
      
      // Left empty when the copier function is off, so the cost lookup below then calls the server
      // each time.
      final Map priceLineCosts;
      ScanCostModel scanCostModel = null;
      FaxCostModel faxCostModel = null;
      if (ClientConfig.getInstance().isDeviceFunctionCopier()) {
        priceLineCosts = getConnection().calculateCopierPageCosts(userName, plComb);
      } else {
        priceLineCosts = Collections.EMPTY_MAP;
      }
      
      if (ClientConfig.getInstance().isDeviceFunctionScanner()) {
        scanCostModel = getConnection().getScanCostModel(userName);
      }
      if (ClientConfig.getInstance().isDeviceFunctionFax()) {
        faxCostModel = getConnection().getFaxCostModel(userName);
      }

      if (txnDetails.availableCredit < 0) {
        // infinite credit available
      } else {
        // check if we think user has less than one page's copying available
        // (for devices which don't support zero-stop, against the grayscale cost
        // of the reference paper size/duplex)
        final double ROUND_UP_HACK = 0.0001;
        // Looks up the cost of one page of the given kind in the bulk-fetched map. If the kind is
        // missing from the map, it asks the server for that single price.
        class PriceLineCostCalc {
          double getCost(String paperSize, boolean duplex, boolean grayscale) {
            PriceLine refPriceLine = new PriceLine(paperSize, duplex, grayscale);
            Double refCost = (Double) priceLineCosts.get(refPriceLine);
            if (refCost != null) {
              return refCost.doubleValue();
            }
            return getConnection().calculateCopierPageCost(userName, paperSize, grayscale, duplex);
          }
        }

        // On zero-stop devices the running credit check in onDeviceCompletedCopies can stop jobs
        // part-way. The check here therefore only needs some credit left, and then decides whether
        // colour copying is allowed.
        if (_device.supportsZeroStop()) {

          CreditRemainingResponse cr = DeviceUtils.getCreditRemaining(txnDetails, 
              priceLineCosts, scanCostModel, faxCostModel, null);
          
          if (!cr.hasCreditForMoreCopying()) {
            displayNoCreditForCopyingAndLogout();
            return;
          } else {
            // disable color copying for this session if the user can't afford a color copy
            // of the reference paper size/duplex, so grayscale copying is still possible
            if (global.getLoggedInUserDetails().canColorCopy) {
              logger.debug("Check if user can afford color.");
              final double colorCost = new PriceLineCostCalc()
                .getCost(
                  config.getLimitReferencePaperSize(),
                  config.isLimitReferenceDuplex(), 
                  false);
              if (txnDetails.availableCredit + ROUND_UP_HACK < colorCost) {
                logger.debug("User does not have credit for color copying disable color.. Available: " + txnDetails.availableCredit
                  + " Color cost: " + colorCost);
                // This changes the shared logged-in user details, so colour stays off for the rest
                // of this login, including any reselect.
                global.getLoggedInUserDetails().canColorCopy = false;
              }
            }
          }
        } else {
          // Without zero-stop, a single grayscale page of the reference size and duplex setting is
          // the least the user must be able to pay for.
          final double minimumCost = new PriceLineCostCalc().getCost(
            config.getLimitReferencePaperSize(), config.isLimitReferenceDuplex(), true);
          if (txnDetails.availableCredit + ROUND_UP_HACK < minimumCost) {
            if (logger.isDebugEnabled()) {
              logger.debug("Not enough credit. Available: " + txnDetails.availableCredit + " Minimum: " + minimumCost);
            }
            
            displayNoCreditForCopyingAndLogout();
            return;
          }
        }
      }

      final UserDeviceSession userDeviceSession = 
        new UserDeviceSession(txnDetails, priceLineCosts, scanCostModel, faxCostModel);
      // Forced on when the platform SDK's major version is below 10, whatever the setting says.
      final boolean showAccountConfirmation = 
        ClientConfig.getInstance().isShowAccountConfirmation() || (RicohUtils.getSDKVersion()[0] < 10); 
      

      // Updating the scan-to-me address is done on a new thread, with a progress message shown
      // meanwhile. In this case the method returns before the device is enabled, and enableDevice
      // runs later on that thread.
      if (config.isScanToMe() && StringUtils.isNotBlank(emailAddress)) {
        if (showAccountConfirmation) {
          new Thread(new Runnable() {
            public void run() {
              try {
                // show a progress message while the scan-to-me address is updated
                MessageDialog md = new MessageDialog(_rootFrame, null, false);
                md.showMessageWithoutOKButton("", ClientConfig.getString("Controller.enabling-copier"));
                
                removeAndAddScanToMeEmailAddress(emailAddress);
                
                EnableMFPDialog d = new EnableMFPDialog(_rootFrame, txnDetails);
                // Opening this dialog closes the progress message together with every other
                // window.
                showAndStartDialogAndCloseOtherWindows(d);
                enableDevice(userDeviceSession);
              } catch (Exception e) {
                restartDueToError("Error setting scan to email and enabling device: " + e.getMessage(), e);
              }
            }
          }, "enable-copier-a").start();
          
        } else {
          
          new Thread(new Runnable() {
            public void run() {
              try {
                MessageDialog md = new MessageDialog(_rootFrame);
                md.showMessageWithoutOKButton("", ClientConfig.getString("Controller.enabling-copier"));

                removeAndAddScanToMeEmailAddress(emailAddress);
                
                // Without a confirmation screen, the device switches to the copy screen and the
                // progress message is disposed before the enabled dialog appears.
                try {
                  RicohUtils.switchToCopyScreen();
                } catch (Exception e) {
                  logger.debug("failed to switch to COPY screen: " + e.getMessage());
                }
                md.dispose();
                
                EnableMFPDialog d = new EnableMFPDialog(_rootFrame, txnDetails);
                showAndStartDialogAndCloseOtherWindows(d);
                
                enableDevice(userDeviceSession);
              } catch (Throwable e) {
                restartDueToError("Error setting scan to email and enabling device (no conf): " + e.getMessage(), e);
              }
            }                  
          }, "enable-copier-b").start();
        }
        
      } else {        
        // enable the device now
        EnableMFPDialog d = new EnableMFPDialog(_rootFrame, txnDetails);
        showAndStartDialogAndCloseOtherWindows(d);
        // No address update is needed here, so the device is enabled on the caller's thread.
        enableDevice(userDeviceSession);
        
        if (!showAccountConfirmation) {
          try {
            RicohUtils.switchToCopyScreen();
          } catch (Exception e) {
            logger.debug("failed to switch to COPY screen: " + e.getMessage());
          }
        }
      }
    } catch (Throwable e) {
      restartDueToError("Error checking account balance and enabling device. " + e.getMessage(), e);
    }
  }

  /**
   * Skipped in the emulator. Failures are only logged, so the session goes on without a scan-to-me
   * address. logoutUser passes null here.
   */
  private void removeAndAddScanToMeEmailAddress(String emailAddress) {
    if (RicohUtils.runningInEmulator()) {
      logger.debug("Don't add scan-to-me in emulator.");
      return;
    }
    try {
      DeviceManagementUtils.removeAndAddScanToMeEmailAddress(emailAddress);
    } catch (Throwable e) {
      logger.error("Error adding/removing scan-to-me email address: " + e, e);
    }
  }

  /**
   * The logout happens only when the user dismisses the message, through the listener.
   */
  private void displayNoCreditForCopyingAndLogout() {
    MessageDialog md = new MessageDialog(_rootFrame, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        logger.debug("No credit logout");
        logoutUser();
      }
    });
    md.showMessage(
      ClientConfig.getString("Controller.no-credit"), 
      ClientConfig.getString("Controller.no-credit-msg"));
  }

  /**
   * Monitoring starts before the unlock so that jobs from the first moment are counted. The
   * session becomes current only after the device is unlocked.
   */
  private void enableDevice(UserDeviceSession copierSession){
    try {
      DeviceTransactionDetails txnDetails = copierSession.copierTxnDetails;
      if (logger.isDebugEnabled()) {
        logger.debug("Enabling device for user: " + txnDetails.userName);
      }

      _device.beginDeviceMonitoring();
      _device.unlock();

      _currentSession = copierSession;

      updateDeviceStatusSafe(true, false, "MFP enabled for user: " + txnDetails.userName);

      // saved so an incomplete transaction can be completed on the next startup
      try {
        final File f = new File(ClientConfig.getInstance().getHomeDirectory(), COPIER_TXN_FILE);
        IOUtils.serializeObjectToFile(f, txnDetails);
      } catch (Throwable e) {
        logger.error("Problem saving copier transaction details to persistent storage: " + e.getMessage(), e);
      }
    } catch (Throwable e) {
      restartDueToError("Error enabling copier, scanner and fax functions. " + e.getMessage(), e);
    }
  }

  /**
   * Device job callback. It works out the remaining credit with the jobs done so far in the
   * current session and shows it on the enabled-device dialog. It returns false when there is no
   * session, when a zero-stop device has run out of credit, or when the session page limit is
   * reached, and true otherwise.
   */
  protected boolean onDeviceCompletedCopies(JobDetails jobDetails) {
    UserDeviceSession s = _currentSession;
    if (s == null) {
      logger.warn("Copying, scanning or faxing is being performed when we don't have a current copier/scanner/fax session: " + jobDetails);
      return false;
    }

    CreditRemainingResponse cr = DeviceUtils.getCreditRemaining(
      s.copierTxnDetails, s.priceLineCosts, s.scanCostModel, s.faxCostModel, jobDetails);

    logger.debug(cr);

    if (_currentDialog instanceof EnableMFPDialog) {
      ((EnableMFPDialog)_currentDialog).updateCopyStatusInfo(cr);
    }

    if (_device.supportsZeroStop()) {
      if (!cr.hasCreditForMoreCopying()) {
        if (_currentDialog instanceof EnableMFPDialog) {
          ((EnableMFPDialog)_currentDialog).displayZeroStopOutOfCreditMsg(cr);
        }
        return false;
      }
      
      // check if reached page limit
      int totalPages = 0;
      for (Iterator i = jobDetails.getCopies().iterator(); i.hasNext(); ) {
        CopyDetails details = (CopyDetails)i.next();
        totalPages += details.getPages();
      }
      for (Iterator i = jobDetails.getScans().iterator(); i.hasNext(); ) {
        ScanJobDetails details = (ScanJobDetails)i.next();
        totalPages += details.getPages();
      }
      for (Iterator i = jobDetails.getFaxes().iterator(); i.hasNext(); ) {
        FaxJobDetails details = (FaxJobDetails)i.next();
        totalPages += details.getPages();
      }
      
      if (totalPages >= ClientConfig.getInstance().getSessionPageLimit()) {
        logger.debug("Reached page limit - pages: " + totalPages + ", limit: " + ClientConfig.getInstance().getSessionPageLimit());
        if (_currentDialog instanceof EnableMFPDialog) {
          ((EnableMFPDialog)_currentDialog).displayZeroStopTooManyPagesMsg();
        }
        return false;
      }
    }
    return true;
  }

  /**
   * The dialog and its time are recorded before it is shown, so other threads see the new screen
   * at once. Other windows are closed only when the dialog reports that it is showing. A
   * BaseDialog whose showAndStart returns false leaves them open.
   */
  public void showAndStartDialogAndCloseOtherWindows(Dialog dialog) {
    try {
      boolean showingWindow = true;
      _currentDialogDisplayTime = System.currentTimeMillis();
      _currentDialog = dialog;
      if (logger.isDebugEnabled()) {
        logger.debug("Showing/Starting: " + dialog);
      }
      
      if (dialog instanceof BaseDialog) {
        showingWindow = ((BaseDialog)dialog).showAndStart();
      } else {
        dialog.show();
      }
      if (logger.isDebugEnabled()) {
        logger.debug("After show dialog. Showing: " + showingWindow + ". Dialog: " + dialog);
      }

      if (showingWindow) {
        closeAllOpenWindowsExcept(dialog);

        // Closing the other windows can leave this dialog invalid, so it is shown again.
        if (!dialog.isValid()) {
          logger.debug("Reshowing dialog, because it is not valid.");
          dialog.show();
        }
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Showing/Starting (end): " + dialog);
      }

      if (RicohUtils.runningInEmulator()) {
        dialog.repaint();
      }
      
    } catch (Throwable e) {
      restartDueToError("Error occurred displaying window. " + e.getMessage(), e);
    }
  }

  /**
   * Only one restart can run at a time. A second request while one is pending is logged and
   * dropped. The device is locked at once on the caller's thread. The error dialog and the wait
   * run on a daemon thread, which restarts when the user presses OK or after 10 seconds, whichever
   * comes first.
   */
  public void restartDueToError(final String message, final Throwable ex) {
    logger.debug("restart due to error");
    
    synchronized (_restartAndLogoutLock) {
      if (_restartPending) {
        logger.warn("Restart is in progress, ignore this restart request. " + message, ex);
        debugBeepAndDumpStacktrace();
        return;
      } 
      else {
        _restartPending = true;
      }
    }
    logger.error("Restarting due to error: " + message, ex);
    _device.lock();

    
    Thread t = new Thread(new Runnable() {
      public void run() {
        logger.debug("Error restart thread ...");
        // A new lock for each restart, so the OK button of one error dialog can only wake its own
        // waiting thread.
        final Object restartLock = new Object();
        RicohUtils.errorBeep(_rootFrame);
        try {
          Thread.sleep(250);
        } catch (InterruptedException ignore) {}

        final String dialogMsg = 
          "An unexpected error occurred:\n\nError: " + StringUtils.trimToEmpty(message) + "\n\n" +
          "Press OK to restart.";

        MessageDialog md = new MessageDialog(_rootFrame, new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            synchronized (restartLock) {
              restartLock.notifyAll();
            }
          }
        });
        md.showMessage("Unexpected Problem Occurred", dialogMsg);

        // this hack basically give time for the user to click on the OK button
        synchronized (restartLock) {
          try {
            // Restarts after 10 seconds even if no one presses OK.
            restartLock.wait(10000);
          } catch (InterruptedException ignore) {}
        }
        restartInternal();
      }
    }, "restart-for-err-" + System.currentTimeMillis());
    t.setDaemon(true);
    t.start();
  }

  // should only be called in sequence
  // during startup, so doesn't need to be
  // synchronized
  private void processIncompleteTransactionIfRequired() {
    // The device is needed to read the saved job details of the unfinished session.
    if (_device == null) {
      throw new IllegalStateException("Assert: device not initialized.");
    }
    
    DeviceTransactionDetails txnDetails = null;

    ClientConfig conf = ClientConfig.getInstance();
    final File txnFile = new File(conf.getHomeDirectory(), COPIER_TXN_FILE);
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Checking for incomplete transaction file: " + txnFile);
      }
      if (txnFile.exists()) {
        txnDetails = (DeviceTransactionDetails) IOUtils.deserializeObjectFromFile(txnFile);
        logger.info("Found incomplete device transaction. " + txnDetails);
      }
    } catch (Throwable e) {
      // A file that cannot be read is deleted and the device's saved jobs are cleared, so that a
      // corrupt file is not tried again on every start-up.
      logger.error("Error occurred loading incomplete transaction details. " + e.getMessage(), e);
      txnFile.delete();
      _device.clearIncompleteSessionJobDetails();
    }

    if (txnDetails == null) {
      return;
    }

    // update server
    JobDetails job = _device.getIncompleteSessionJobDetails();
    // A network error from the completion goes up to connectionEstablished, which restarts, and
    // the file stays for the next attempt.
    completeDeviceTransaction(txnDetails, job);
  }

  
  /**
   * Sends the session's jobs, or an empty job set, to close the server transaction. If the server
   * no longer knows the escrow transaction, a new one is opened for the same user and account and
   * the jobs are posted to it. Other server-side errors are logged, written to the server log when
   * pages were used, and treated as done. Network errors are rethrown, and only in that case is
   * the saved state kept.
   */
  private void completeDeviceTransaction(DeviceTransactionDetails txnDetails, 
    JobDetails job) {
    boolean completedTransaction = false;
    logger.debug("Completing copier transaction. Txn: " + txnDetails + ", Jobs: " + job);

    try {
      // this confirms that copying has completed
      if (!JobDetails.isEmpty(job)) {
        logger.info("Sending copy job details to server. " 
          + job.getCopies().size() + " copies, " 
          + job.getScans().size() + " scans, "
          + job.getFaxes().size() + " faxes");

        try {
          getConnection().completeDeviceTransaction(txnDetails.transactionId, -1, job, "", null);
        } catch (ConnectionException ce) {
          String msg = StringUtils.trimToEmpty(ce.getMessage());
          // Only the unknown-transaction error is handled by retrying. Every other connection
          // error goes to the outer handler.
          if (msg.indexOf("Unknown escrow transaction") < 0) {
            throw ce;
          }
          
          // the server doesn't know the transaction, so start a new one and post to it instead
          logger.debug("Server reported unknown escrow transaction. Restart transaction to try again. Reported error: " + ce.getMessage());
          DeviceTransactionDetails newTxn = getConnection().beginDeviceTransaction(txnDetails.userName, txnDetails.sharedAccountId); 
          getConnection().completeDeviceTransaction(newTxn.transactionId, -1, job, "", null);
        }
      } else {
        // we need to complete this transaction so call the server with no details
        logger.info("No copying was performed in session.");
        getConnection().completeDeviceTransaction(txnDetails.transactionId, -1, new JobDetails(), "", null);
      }
      
      completedTransaction = true;
    } catch (ConnectionException e) {
      if (e.isNetworkError()) {
        throw e;
      }

      logger.error("Error returned from server when saving copier, scan or fax details. Txn: " + txnDetails + ". Job: "
        + job + e.getMessage());

      // log some more details here in case we didn't get it
      int numPagesCopies = JobDetails.getNumPagesCopies(job);
      int numPagesScans = JobDetails.getNumPagesScans(job);
      int numPagesFaxes = JobDetails.getNumPagesFaxes(job);

      // Written to the server log only when pages were actually used, so the lost charges can
      // still be traced.
      if (numPagesCopies > 0 || numPagesScans > 0 || numPagesFaxes > 0) {
        getConnection().writeApplicationLog("WARN",
          "Unable to complete copier transaction for user: " + txnDetails.userName + ", Pages copied: " + numPagesCopies
          + ", Pages scanned: " + numPagesScans + ", Pages faxed: " + numPagesFaxes
          + ". Error: " + e.getMessage());
      }
      completedTransaction = true;
    } finally {
      // Set in both the success and the server-error paths, so the saved file and the device's
      // jobs are removed unless a network error or another exception escaped.
      if (completedTransaction) {
        removeIncompleteCopyTxnDetails();
      }
    }
  }

  /**
   * The two clean-up steps are independent, so a failed file delete does not stop the device's
   * saved jobs from being cleared.
   */
  private void removeIncompleteCopyTxnDetails() {
    ClientConfig conf = ClientConfig.getInstance();
    if (logger.isDebugEnabled()) {
      logger.debug("Cleaning saved incomplete job details.");
    }
    try {
      File txnFile = new File(conf.getHomeDirectory(), COPIER_TXN_FILE);
      txnFile.delete();
    } catch (Throwable e) {
      logger.error("Error deleting incomplete copier transaction file. " + e.getMessage(), e);
    }
    try {
      _device.clearIncompleteSessionJobDetails();
    } catch (Throwable e) {
      logger.error("Error removing incomplete copy job details. " + e.getMessage(), e);
    }
  }

  public void userRequestedExit() {
    try {
      logger.debug("User requested logout");
      logoutUser();
    } catch (Throwable e) {
      restartDueToError("Error occurred after user logout. " + e.getMessage(), e);
    }
  }
  
  /**
   * Completes any running session, logs the user out, removes the scan-to-me address, then shows
   * the welcome dialog. It restarts instead when reconfiguration is pending, the session could not
   * be completed, or there is no connection. It is ignored while another logout or a restart is
   * pending.
   */
  private void logoutUser() {
    logger.debug("Start logout");

    synchronized (_restartAndLogoutLock) {
      if (_logoutPending) {
        logger.warn("Logout is in progress, ignore this logout request.");
        debugBeepAndDumpStacktrace();
        return;
      } else if (_restartPending) {
        logger.warn("Restart is in progress, ignore this logout request.");
        debugBeepAndDumpStacktrace();
        return;
      } else {
        _logoutPending = true;
      }
    }
    logger.debug("perform logout");

    boolean restartRequired = false;
    
    try {
      _inactivityTimer.stop();
      ClientGlobal g = ClientGlobal.getInstance();
      if (g.isUserLoggedIn()) {
        String loggedInUser = g.getLoggedInUserName();
        if (logger.isDebugEnabled()) {
          logger.debug("Logout user: " + loggedInUser);
        }

        // A failed completion leaves the session in place and forces a restart after the logout.
        if (!completeCurrentCopierSession()) {
          restartRequired = true;
        }
        g.logoutUser();
        
        if (ClientConfig.getInstance().isScanToMe()) {
          // Done on its own thread so that the logout does not wait for the address book change.
          new Thread(new Runnable() {
            public void run() {
              removeAndAddScanToMeEmailAddress(null);
            }
          }, "remove-scan-to-me").start();
        }
        
      }
      _currentSession = null;

      if (_reconfigurationRequired || restartRequired || getConnection() == null) {
        restart();
      } else {
        displayWelcomeDialog();
      }
    } catch (Throwable e) {
      restartDueToError("Error occurred re-displaying user login. " + e.getMessage(), e);
    } finally {
      // Cleared even after an error, so that later logouts are not blocked.
      synchronized (_restartAndLogoutLock) {
        _logoutPending = false;
      }
    }
  }

  /**
   * Returns true when there is no session or its transaction was completed. It returns false when
   * the server reported a non-network error, which is not rethrown, and the session is then kept.
   */
  private boolean completeCurrentCopierSession() {
    UserDeviceSession currentSession = _currentSession;
    if (currentSession == null) {
      return true;
    }
    // The device is locked at once unless a job is running and locking would cancel it. In that
    // case the running job is allowed to finish first.
    if (!_device.isCopyingInProgress() || !_device.lockCancelsInProgressJobs()) {
      _device.lock();
    }

    logger.debug("Completing copier session");

    WaitForCopierToCompleteDialog d = new WaitForCopierToCompleteDialog(_rootFrame);
    showAndStartDialogAndCloseOtherWindows(d);

    if (_device.isCopyingInProgress()) {
      d.updateStatusText(ClientConfig.getString("Controller.wait-copier"));
    } else {
      d.updateStatusText(ClientConfig.getString("Controller.retrieve-info"));
    }

    // Stops monitoring and collects every job done in the session.
    JobDetails job = _device.endDeviceMonitoring();

    if (logger.isDebugEnabled()) {
      logger.debug("Job details: " + job);
    }

    // Locked here in every case, so nobody can use the device while the transaction is being sent.
    _device.lock();
    d.updateStatusText(ClientConfig.getString("Controller.complete-copy"));
    try {
      completeDeviceTransaction(currentSession.copierTxnDetails, job);
    } catch (ConnectionException e){
      if (logger.isDebugEnabled()) {
        logger.error("Error occurred saving transaction to server. " + e.getMessage(), e);
      }
      return false;
    }

    _currentSession = null;
    return true;
  }

  /**
   * Same single-restart guard as restartDueToError, but with no error dialog. The device is locked
   * at once and the restart runs on a daemon thread.
   */
  private void restart() {
    logger.debug("restart");

    synchronized (_restartAndLogoutLock) {
      if (_restartPending) {
        logger.warn("Restart is in progress, ignore this restart request.");
        debugBeepAndDumpStacktrace();
        return;
      } else {
        _restartPending = true;
      }
    }

    _device.lock();
    
    Thread t = new Thread(new Runnable() {
      public void run() {
        restartInternal();
      }
    }, "restart-" + System.currentTimeMillis());
    t.setDaemon(true);
    t.start();
  }

  /**
   * Clean-up runs under the instance monitor, the same lock used by the synchronized
   * establishConnectionAndConfigure and shutdown, so they cannot overlap.
   */
  private void restartInternal() {
    logger.debug("Restarting (internal) ...");
    synchronized (this) {
      try {
        closeConnectionAndCleanup();
      } catch (Throwable e) {
        logger.error("Error during cleanup. " + e.getMessage(), e);
      }
    }
    logger.debug("Restablish and configure");
    establishConnectionAndConfigure();
  }

  public void updateDeviceStatusSafe(boolean inUse, boolean inError, String statusDesc) {
    _statusUpdater.updateDeviceStatusSafe(inUse, inError, statusDesc);
  }

  /**
   * Only the first call before a restart does anything. When nobody is logged in and the welcome
   * dialog has been up for at least 3 seconds, the client restarts at once. Otherwise the restart
   * waits for the next logout. A welcome dialog shown at time T with this call at T+2000 therefore
   * gets no restart now, and the flag waits for a logout.
   */
  public void setReconfigurationRequired() {
    if (!_reconfigurationRequired) {
      _reconfigurationRequired = true;

      ClientGlobal g = ClientGlobal.getInstance();

      if (!g.isUserLoggedIn()) {
        Dialog currDialog = _currentDialog;
        if (currDialog != null && (currDialog instanceof WelcomeDialog)) {
          logger.debug("Reconfig required and welcome dialog displayed, so restart now");
          logger.debug("Last dialog displayed at: " + _currentDialogDisplayTime + " Time: " +  System.currentTimeMillis());

          if (System.currentTimeMillis() < (_currentDialogDisplayTime + 3000)){
            logger.debug("Message dialog only displayed recently, don't restart yet.");
          } else { 
            restart();                      
          }
          return;
        }
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Reconfiguration required. Reconfiguration will occur at a convenient time.");
      }
    }
  }

  /**
   * The timer is started only once a connection exists.
   */
  public void reportActivity(String reason) {
    if (logger.isDebugEnabled()) {
      logger.debug("User activity reported" + (reason != null ? " - " + reason : ""));
    }
    _lastUserActivity = System.currentTimeMillis();

    if (getConnection() != null) {
      _inactivityTimer.start();
    }
  }

  /**
   * True only when the controller exists, a card login is running and card login is allowed.
   */
  public boolean isCardReaderLoginInProgress() {
    return _cardReaderController != null
      && _cardReaderController.isCardReaderLoginInProgress()
      && (ClientConfig.getInstance().getAllowedAuthModes().contains("CARD"));
  }

  // called by internal timer
  protected void checkForInactivity() {
    logger.debug("Check for inactivity");

    try {
      long mostRecentActivity = Math.max(_lastUserActivity, _device.getDeviceLastInUseTime());
      long inactivityTimeoutMillis = ClientConfig.getInstance().getInactivityTimeMillis();

      final long inactiveTime = mostRecentActivity + inactivityTimeoutMillis;
      
      // we don't actually end the session if the internal inactivity timer is turned off
      if (inactiveTime <= System.currentTimeMillis() && !_inactivityTimerEnabled) {
        logger.debug("Inactivity but _inactivityTimerEnabled = " + _inactivityTimerEnabled);
      }
      
      if (inactiveTime <= System.currentTimeMillis() && _inactivityTimerEnabled) {
        logger.info("Detected inactivity.  Restart. Inactive for: " 
          + (System.currentTimeMillis() - mostRecentActivity) + " ms");

        // The logout runs on its own daemon thread, so the timer thread is not held up by its
        // dialogs and server calls.
        Thread t = new Thread(new Runnable() {
          public void run() {
            try {
              logoutUser();
            } catch (Throwable e) {
              restartDueToError("Problem occurred checking user activity. " + e.getMessage(), e);
            }
          }
        }, "inactivity-logout-" + System.currentTimeMillis());
        t.setDaemon(true);
        t.start();
      } else {
        // When the timer is disabled and the time has passed, the remainder is negative, so this
        // gives 1000 and the check repeats every second until the timer is enabled again.
        long timeToInactive = Math.max(1000, inactiveTime - System.currentTimeMillis() + 250);
        if (logger.isDebugEnabled()) {
          logger.debug("Had recent activity.  Check again in: " + timeToInactive + " ms.");
        }
        _inactivityTimer.resetWithInitialDelay(timeToInactive);
      }
    } catch (Throwable e) {
      restartDueToError("Problem occurred checking user activity. " + e.getMessage(), e);
    }
  }

  /**
   * Failures are only logged, so a window that will not close does not stop the screen change.
   */
  private void closeAllOpenWindowsExcept(Window exceptWindow) {
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Closing all windows" + (exceptWindow == null? "": " except: " + exceptWindow));
      }
      RicohUtils.closeChildWindowsRecursive(_rootFrame, exceptWindow);
    } catch (Throwable e) {
      logger.error("Error closing open windows. " + e.getMessage(), e);
    }
  }

  /**
   * Each step has its own try, so one failure does not skip the steps after it.
   */
  private void closeConnectionAndCleanup() {
    logger.debug("Closing connection, and cleaning up");

    if (_cardReaderController != null) {
      _cardReaderController.disableCardReaderLogin();
    }
    
    ClientGlobal g = ClientGlobal.getInstance();
    g.logoutUser();
    
    try {
      logger.debug("Stop inactivity timer");
      _inactivityTimer.stop();
    } catch (Throwable e) {
      logger.debug("Problem occurred stopping inactivity timer. " + e.getMessage(), e);
    }

    try {
      logger.debug("Stop status updater");
      _statusUpdater.stop();
    } catch (Throwable e) {
      logger.debug("Problem occurred stopping status updater timer. " + e.getMessage(), e);
    }

    try {    
      logger.debug("Cleanup device: " + _device);
      _device.cleanupDeviceMonitoring();

    } catch (Throwable e) {
      logger.debug("Problem occurred cleaning up device. " + e.getMessage(), e);
    }

    try {
      logger.debug("Close open windows");
      _currentDialog = null;
      closeAllOpenWindowsExcept(null);
    } catch (Throwable e) {
      logger.error("Error closing all open windows. " + e.getMessage(), e);
    }

    try {
      logger.debug("Get connection");
      ServerConnection conn = getConnection();
      if (conn != null) {
        logger.debug("Close connection");
        conn.close();
        logger.debug("Closed connection");
        
        // With the connection cleared, the next logout restarts and reportActivity stops starting
        // the timer.
        setConnection(null);
      }
    } catch (Throwable e) {}

    logger.debug("Completed cleanup.");
  }

  public synchronized void shutdown() {
    logger.debug("Shutdown");

    try {
      closeConnectionAndCleanup();
    } catch (Throwable e) {
      logger.error("Error during cleanup. " + e.getMessage(), e);
    }

    // Interrupts are unlocked again after the clean-up.
    RicohUtils.unlockInterrupt();

    try {
      SystemEventManager.getInstance().removeListener(_systemEventListener);
    } catch (Throwable e) {
      logger.error("Error unregistering system event listener", e);
    }

    _statusUpdater.shutdown();
    _inactivityTimer.shutdown();

    try {
      if (_cardReaderController != null) {
        _cardReaderController.shutdownCardReadersIfRequired();
      }
    } catch (Throwable t){
      logger.error("Error occurred shutting down card readers: " + t.getMessage(), t);
    }
    // Allows start to be called again after shutdown.
    _started = false;
    
    logger.debug("Completed shutdown");
  }

  /**
   * Only in the emulator: beeps and prints the current call stack to standard output so that
   * dropped restart or logout requests can be traced.
   */
  private void debugBeepAndDumpStacktrace() {
    if (RicohUtils.runningInEmulator()) {
      RicohUtils.errorBeep(_rootFrame);
      Exception e = new Exception("");
      e.fillInStackTrace();

      e.printStackTrace(System.out);
    }
  }

   
  // instance setup
  // --------------------------------------------------------------

  private static Controller _instance;

  /**
   * Replaces any earlier instance. The device and timer callbacks registered in the constructor
   * reach the controller through _instance, so they follow the newest instance.
   */
  public static synchronized Controller construct(Frame rootFrame, RicohDevice device) {
    _instance = new Controller(rootFrame, device);
    return _instance;
  }

  public static synchronized Controller getInstance() {
    return _instance;
  }

  /**
   * Wires the device's job and inactivity callbacks, creates the inactivity timer and status
   * updater, and registers for system focus and locale events. The card reader controller is left
   * null if its constructor throws.
   */
  private Controller(Frame rootFrame, RicohDevice device) {
    _rootFrame = rootFrame;

    _device = device;

    _device.setDeviceJobListener(
      new RicohDevice.DeviceJobListener() {
        public boolean completedCopies(JobDetails jobDetails) { 
          return _instance.onDeviceCompletedCopies(jobDetails); 
        }
      }
    );

    _device.setInactivityTimerEnabler(
      new RicohDevice.InactivityTimerEnabler() {
        public void enableInactivityTimer(boolean enable) {
          _instance.enableInactivityTimer(enable);
        }
      }
    );

    ClientConfig config = ClientConfig.getInstance();
    _inactivityTimer = new SimpleTimer(new Runnable() {
        public void run() {
          Controller.this.checkForInactivity();
        };
      }, config.getInactivityTimeMillis());

    _statusUpdater = new StatusUpdater();

    _systemEventListener = new SystemEventAdapter() {
      // Lost focus: interrupts are unlocked, and the inactivity timer is stopped during a session
      // so that a user working in another app is not logged out.
      public boolean askPanelRelease() {
        logger.debug("Lost focus");
        synchronized (Controller.this) {
          setInFocus(false);
          RicohUtils.unlockInterrupt();
          
          if (_currentSession != null) {
            logger.info("Application has lost focus while copier enabled");
            _inactivityTimer.stop();
          }
        }
        return true;
      }

      // Regained focus: with a session, inactivity is checked at once, which also restarts the
      // timer. Without one, the device is locked again.
      public synchronized boolean askPanelOwner() {
        logger.debug("Received focus");
        synchronized (Controller.this) {
          setInFocus(true);
          RicohUtils.lockInterrupt();
          
          if (_currentSession != null) {
            logger.info("Application has received focus while copier enabled");
            checkForInactivity();
          } else {
            _device.lock();
          }
        }
        return true;
      }
      
      // The screens are rebuilt for the new language only when no user is logged in, through the
      // logout path, which shows a fresh welcome dialog.
      public void changeLocale(Locale locale) {
        logger.debug("Locale changed to: " + locale);
        
        if (!ClientGlobal.getInstance().isUserLoggedIn()) {
          logger.debug("No user logged in, reset screens to display new language.");
          userRequestedExit();
        }
      }
    };
    SystemEventManager.getInstance().addListener(_systemEventListener);

    CardReaderController crc = null;
    try {
      crc = new CardReaderController(this);
    } catch (Throwable t) {
      logger.error("Error initialising card reader controller: " + t.getMessage(), t);
    }
    
    _cardReaderController = crc;
  }

  public final synchronized ServerConnection getConnection() {
    return _connection;
  }

  private final synchronized void setConnection(ServerConnection conn) {
    this._connection = conn;
  }

  public final synchronized Window getRootFrame() {
    return _rootFrame;
  }

  public synchronized boolean isInFocus() {
    return _inFocus;
  }

  private synchronized void setInFocus(boolean inFocus) {
    this._inFocus = inFocus;
  }

  /**
   * Shows the current dialog again if it is invalid, unless a message dialog is on screen or the
   * current dialog owns child windows, since those would be covered.
   */
  public void startXlet() {
    Dialog currentDialog = _currentDialog;
    if (currentDialog != null && !currentDialog.isValid()) {
      logger.debug("Xlet starting and current window not valid - reshow: " + currentDialog);
      Window[] childWindows = null;
      if (RicohUtils.hasDisplayedDialogOfType(_rootFrame, MessageDialog.class)) {
        logger.debug("Message dialog displayed, do not reshow invalid window: " + currentDialog);
      }
      else if ((childWindows = currentDialog.getOwnedWindows()) != null && childWindows.length > 0){
        logger.debug("Current window has child windows, do not reshow invalid window: " + currentDialog);
      }
      else
      {
        try {
          currentDialog.show();
        } catch (Exception e) {
          logger.error("Error reshowing invalid dialog (startXlet): " + e.getMessage(), e);
        }
      }
      
    }
  }

  public void pauseXlet() {
  }
 
  /**
   * Enabling counts as activity, so the timeout restarts from now instead of firing at once for an
   * earlier idle period.
   */
  public void enableInactivityTimer(boolean enable) {
    _inactivityTimerEnabled = enable;
    if (enable) {
      reportActivity("enable inactivity timer");
    }
    logger.debug("enableInactivityTimer(" + enable + ")");
  }
  
}
