/*
 * Shows the panel screen for a user whose device use has been approved, then keeps it current
 * during the session. showAndStart builds the layout once, top to bottom, tracking the next free
 * row in currentY. That layout holds a configured message, user, account, balance and page lines,
 * optional buttons for other apps and an optional OK button that switches to the copy screen.
 * updateCopyStatusInfo later rewrites the message, balance and page labels from credit responses,
 * and the two displayZeroStop methods show a modal message whose OK asks the controller to exit.
 * The volatile _allowSwitchToCopy flag is shared between dispose, a panel-release listener and a
 * background thread that may switch to the copy screen after a delay.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.DeviceUtils;
import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.device.SystemEventAdapter;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import jp.co.velralio.dsdk.core.manager.SystemEventListener;
import jp.co.velralio.dsdk.core.manager.SystemEventManager;
import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EnableMFPDialog extends BaseDialog {
    private final static Logger logger = Logger.getLogger(EnableMFPDialog.class);

    /** Pad width, in characters, for label captions. */
    private static final int LABEL_PAD_CHARS = 22;

    /**
     * Captured at construction; both the first balance line and every later update decide
     * "unrestricted" from its availableCredit.
     */
    private ServerConnection.DeviceTransactionDetails _txnDetails;

    private LabelArea _textLabel;
    private Label _userLabel;
    private Label _acctLabel;
    private Label _balanceLabel;
    private Label _pagesLabel;
    
    // Cleared when the panel is released or the dialog is disposed, cancelling the auto-switch
    private volatile boolean _allowSwitchToCopy = true;

    public EnableMFPDialog(Window parent, ServerConnection.DeviceTransactionDetails txnDetails) {
        super(parent, false);
        _txnDetails = txnDetails;
    }

    public boolean showAndStart() {

        final ClientGlobal global = getClientGlobal();
        final ClientConfig config = ClientConfig.getInstance();

        final String userName = global.getLoggedInUserName();
        final ServerConnection.UserDetails userDetails = global.getLoggedInUserDetails();

        if (logger.isDebugEnabled()) {
            logger.debug("Device enabled for user: " + userName + " Account: "
                    + global.getSelectedAccountDescription());
        }
        
        final Button backButton;
        // A back button appears only on a release station that does not release all jobs on login,
        // or when the user has copy-account choices to go back to; otherwise null is passed to
        // addExitButton.
        if ((config.isDeviceFunctionReleaseStation() && !config.isReleaseAllOnLogin())
                        || global.getLoggedInUserDetails().hasCopyAccountSelectChoices()) {
            backButton = newButton(ClientConfig.getString("back"));
            backButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    reportActivity("button: back");

                    // Return to the copy/print selection for the logged in user.
                    getController().reselectCopyOrPrintForLoggedInUser();
                }
            });
        } else {
            backButton = null;
        }
        
        addTitleBar(ClientConfig.getString("EnableMFPDialog.approved"));
        addFooterBar();
        addExitButton(backButton);

        final int width = getParent().getWidth();
        // Starts just under the title bar, half a border space down.
        int currentY = getTitleBarHeight() + (int) (getBorderSpace() * 0.5);

        final String labelMsg = config.getCopierEnabledText();

        // Display custom message
        final int labelWidth = getWidth() - 2 * getBorderSpace();
        // Recalculate message text for the width of the label area (according to the current
        // dialog width).
        String[] lines = splitTextForWidth(labelWidth, labelMsg);

        _textLabel = newLabelArea(lines);
        _textLabel.setBounds(getBorderSpace(), currentY,
                labelWidth, LABEL_HEIGHT * lines.length);
        add(_textLabel);
        // Compound assignment narrows the double sum back to int, so a fractional gap such as 1.5
        // spaces is truncated.
        currentY += _textLabel.getHeight() + (getSpace() * 1.5);

        // Display user info
        final int indentX = getBorderSpace() * 3;

        final String acctDesc = global.getSelectedAccountDescription();

        // Ternary binds looser than the concatenation inside it: a blank full name shows just the
        // login name, otherwise "Full Name (login)".
        _userLabel = newLabel(StringUtils.rightPad(ClientConfig
                .getString("EnableMFPDialog.user"), LABEL_PAD_CHARS)
                + (StringUtils.isBlank(userDetails.fullName) ? userName : userDetails.fullName
                        + " (" + userName + ")"));
        _userLabel.setBounds(indentX, currentY, width - (indentX + getBorderSpace()),
                LABEL_HEIGHT);
        add(_userLabel);
        currentY += LABEL_HEIGHT + (getSpace() * 0.75);

        // Account description
        _acctLabel = newLabel(StringUtils.rightPad(ClientConfig
                .getString("EnableMFPDialog.account"), LABEL_PAD_CHARS)
                + acctDesc);
        _acctLabel.setBounds(indentX, currentY, width - (indentX + getBorderSpace()),
                LABEL_HEIGHT);
        add(_acctLabel);
        currentY += LABEL_HEIGHT + (getSpace() * 0.75);

        // Available balance
        _balanceLabel = newLabel(StringUtils.rightPad(ClientConfig
                .getString("EnableMFPDialog.balance"), LABEL_PAD_CHARS)
                + ((_txnDetails.availableCredit < 0) 
                    ? "(" + ClientConfig.getString("EnableMFPDialog.unrestricted") + ")"
                    : config.formatBalance(_txnDetails.balance)));
        _balanceLabel.setBounds(indentX, currentY, width - (indentX + getBorderSpace()),
                LABEL_HEIGHT);
        add(_balanceLabel);
        currentY += LABEL_HEIGHT + (getSpace() * 0.75);

        // Created even on small panels, where it is never added, so later setText calls here and
        // in updateCopyStatusInfo always have a label to write to.
        _pagesLabel = newLabel("");
        if (!config.isDevicePanelSmall()) {
            _pagesLabel.setBounds(indentX, currentY, width - (indentX + getBorderSpace()),
                    LABEL_HEIGHT);
            add(_pagesLabel);

            currentY += LABEL_HEIGHT + (getSpace() * 1.5);
        }

        // Auto-release
        final int numberAutoReleasedJobs = ClientGlobal.getInstance().getAutoReleasedJobs();
        // The auto-release count uses the pages line until updateCopyStatusInfo replaces it with
        // the page total.
        if (ClientConfig.getInstance().isReleaseAllOnLogin() && numberAutoReleasedJobs > 0) {                
            final String autoReleasedJobs =
                ClientConfig.getString("EnableMFPDialog.auto-release-jobs", Integer.toString(numberAutoReleasedJobs));
            _pagesLabel.setText(StringUtils.rightPad(autoReleasedJobs, LABEL_PAD_CHARS));
        }
        
        // An app button is enabled only when its product id is non-blank and not "DISABLED" in any
        // letter case.
        final boolean button1Enabled = 
            StringUtils.isNotBlank(config.getOtherAppButton1ProductId()) &&
                    !"DISABLED".equalsIgnoreCase(config.getOtherAppButton1ProductId());
        final boolean button2Enabled =
            StringUtils.isNotBlank(config.getOtherAppButton2ProductId()) &&
                !"DISABLED".equalsIgnoreCase(config.getOtherAppButton2ProductId());
        
        // One third of the parent width after two border spaces and two gaps, so app1, app2 and OK
        // fit on one row; e.g. width 800, border 10, space 5 gives (800 - 20 - 10) / 3 = 256.
        final int buttonWidth = (width - (BaseDialog.getBorderSpace() * 2) - (BaseDialog.getSpace() * 2)) / 3;
        
        if (button1Enabled || button2Enabled) {
            if (button1Enabled) {
                // With both app buttons present, the first sits at the left border and the second
                // one gap to its right; a lone button of either kind starts at the text indent
                // instead.
                final int xPos = button2Enabled ? getBorderSpace() : indentX;
                final Button appButton = createAppSwitchButton(
                    config.getOtherAppButton1Label(), config.getOtherAppButton1ProductId());
                appButton.setBounds(xPos, currentY, buttonWidth, getButtonHeight());
                add(appButton);
            }

            if (button2Enabled) {
                final Button appButton = createAppSwitchButton(
                    config.getOtherAppButton2Label(), config.getOtherAppButton2ProductId());
                final int xPos = button1Enabled ? getBorderSpace() + buttonWidth + getSpace() : indentX;
                appButton.setBounds(xPos, currentY, buttonWidth, getButtonHeight());
                add(appButton);
            }
        }
        
        // Show switch to copy screen button
        if (RicohUtils.getSDKVersion()[0] >= 10 && config.isShowAccountConfirmation()) {
            final Button okButton = newButton(ClientConfig.getString("ok"));
            okButton.setBounds(width - buttonWidth - getBorderSpace(), currentY, buttonWidth, getButtonHeight());
            okButton.setShape(BUTTON_SHAPE_GREEN);
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Failures are logged and the dialog stays on screen.
                        RicohUtils.switchToCopyScreen();
                    } catch (Exception ex) {
                        logger.error(ex, ex);
                    }
                }
            });

            add(okButton);
            
            // A value of zero or less disables the delayed switch; only the OK button remains.
            if (config.getAccountConfirmationAutoSwitchMillis() > 0) {
                logger.debug("Auto switch in: " + config.getAccountConfirmationAutoSwitchMillis() + "ms");
                // If the panel has not been released by this time, automatically
                // switch to copy screen.
                new Thread(new Runnable(){
                    public void run() {
                        final SystemEventListener listener = new SystemEventAdapter() {
                            // Returning true lets the panel release go ahead, while clearing the
                            // flag stops the pending switch once the sleep ends.
                            public boolean askPanelRelease() {
                                _allowSwitchToCopy = false;
                                return true;
                            }
                        };
                        // The listener is registered before sleeping so a release during the wait
                        // is seen.
                        SystemEventManager.getInstance().addListener(listener);
                        try {
                            Thread.sleep(config.getAccountConfirmationAutoSwitchMillis());
                            // Checked only after the full delay; an earlier release or dispose
                            // just makes this check fail.
                            if (_allowSwitchToCopy) {
                                try {
                                    RicohUtils.switchToCopyScreen();
                                } catch (Exception ex) {
                                    logger.debug("Error switching to copy screen: " + ex);
                                }
                            }
                        } catch (InterruptedException ex) {
                            logger.debug("auto-switch interrupted");
                        } finally {
                            // Removed on every exit path, including interruption, so the listener
                            // does not outlive this wait.
                            SystemEventManager.getInstance().removeListener(listener);
                        }
                    }
                }, "delayed-switch-to-copy").start();
            }
        }

        show();
        return true;
    }

    private Button createAppSwitchButton(final String label, final String prodId) {
        logger.debug("Adding app button: " + label + " (ID: " + prodId + ")");

        final Button appButton = newButton(label);
        appButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try {
                    // Any Throwable from reporting or bringing the app forward is logged at debug
                    // level and swallowed, leaving this screen in place.
                    reportActivity("button: app - " + label + " (ID: " + prodId + ")");
                    getController().bringAppToForeground(prodId);
                } catch (Throwable e) {
                    logger.debug("Unable to switch to other application '" + label + "' (ID: "
                            + prodId + "). Error: " + e.getMessage(), e);
                }
            }
        });
        return appButton;
    }

    public void updateCopyStatusInfo(DeviceUtils.CreditRemainingResponse creditRemaining) {
        // Responses with zero or negative total pages leave the screen unchanged.
        if (creditRemaining.getTotalPages() <= 0) {
            return;
        }
        final ClientConfig config = ClientConfig.getInstance();

        // The configured message is replaced by the logout instruction and status text, separated
        // by one newline on small panels and two otherwise.
        removeTextFromLabelArea(_textLabel);
        splitAndAddTextToLabelArea(_textLabel,
                ClientConfig.getString("EnableMFPDialog.logout-instruction")
                        + (config.isDevicePanelSmall() ? "\n" : "\n\n")
                        + ClientConfig.getString("EnableMFPDialog.status"));

        _balanceLabel.setText(StringUtils.rightPad(ClientConfig
                .getString("EnableMFPDialog.balance"), LABEL_PAD_CHARS)
                    + ((_txnDetails.availableCredit < 0) 
                        ? "(" + ClientConfig.getString("EnableMFPDialog.unrestricted") + ")"
                        : config.formatBalance(creditRemaining.getBalance())));
        // Overwrites any auto-release text with the page total; on small panels the label is not
        // shown.
        _pagesLabel.setText(StringUtils.rightPad(ClientConfig
                .getString("EnableMFPDialog.pages"), LABEL_PAD_CHARS)
                + creditRemaining.getTotalPages());

        
        // Repaint so the changed labels are redrawn at once.
        this.repaint();
    }

    public void displayZeroStopOutOfCreditMsg(DeviceUtils.CreditRemainingResponse creditRemaining) {
        // The message dialog is modal; pressing OK ends the session through the controller.
        final MessageDialog messageDialog = new MessageDialog(this, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getController().userRequestedExit();
            }
        });

        messageDialog.showMessage(ClientConfig.getString("EnableMFPDialog.terminated-1"), ClientConfig
                .getString("EnableMFPDialog.terminated-body", String
                        .valueOf(creditRemaining.getTotalPages()))
                + "\n\n" + ClientConfig.getString("EnableMFPDialog.add-credit"));
    }

    public void displayZeroStopTooManyPagesMsg() {
        final MessageDialog messageDialog = new MessageDialog(this, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getController().userRequestedExit();
            }
        });

        // The body is the configured session page-limit text, so no page count is passed here.
        messageDialog.showMessage(ClientConfig
                .getString("EnableMFPDialog.page-limit-reached-title"), ClientConfig.getInstance()
                .getCustomSessionPageLimitText());
    }

    public void dispose() {
        // Cleared before disposal so a still-sleeping auto-switch thread does nothing when it
        // wakes.
        _allowSwitchToCopy = false;
        super.dispose();
    }
}
