/*
 * Builds the device's login welcome screen, choosing its text and controls from the set of allowed
 * auth modes in the client config. showAndStart lays out the dialog before showing it, then asks
 * the controller to come to the foreground and report a waiting status. layout picks the
 * instruction text and whether to show typed login fields or mode-choice buttons, places an
 * optional swipe-card image, then hands the remaining area to layoutTextFields or
 * layoutAuthChoiceButtons. Button and hard-key listeners either pass the chosen mode to the
 * Controller singleton or authenticate directly with the values held in the two shared text
 * fields.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.Controller;

import java.util.Set;

import jp.co.velralio.dsdk.panel.ImageIcon;
import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WelcomeDialog extends BaseDialog {
    private static final Logger logger = Logger.getLogger(WelcomeDialog.class);

    /**
     * Set only by layoutTextFields and read later by the reset and login listeners, so both stay
     * null when the choice-button layout is used instead.
     */
    private TextField _userField;
    private TextField _passField;

    public WelcomeDialog(Window parent) {
        super(parent, false);
    }

    /**
     * Always returns true; layout must run before show so that every control exists when the
     * dialog first appears.
     */
    public boolean showAndStart() {
        final ClientConfig conf = getClientConfig();
        final Set authModes = conf.getAllowedAuthModes();
        if (logger.isDebugEnabled()) {
            logger.debug("Auth modes available: " + authModes);
        }
        layout(conf, authModes);
        show();
        logger.debug("show completed");

        // bring to front on device as well
        getController().bringToForegroundIfRequired();
        getController().updateDeviceStatusSafe(false, false, "Waiting for user to login");
        return true;
    }

    private void layout(final ClientConfig conf, final Set authModes) {
        addTitleBar(ClientConfig.getString("WelcomeDialog.welcome"));
        addFooterBar(true);

        // The first row starts below the title bar, with one gap on a small panel and two gaps
        // otherwise.
        int currentY = getTitleBarHeight() + (conf.isDevicePanelSmall() ? getSpace() : getSpace() * 2);
        final int labelAreaWidth = getWidth() - getBorderSpace() * 2;

        final boolean cardEnabled = authModes.contains("CARD");
        final int authModesCount = authModes.size();

        boolean showInputFields = false;
        final String instructions;
        // Example: modes {CARD, ID} give a count of 2, so the enter-style swipe text and input
        // fields are used; {CARD, ID, USERNAME_PASSWORD} give swipe-or-login with choice buttons;
        // an empty set falls to the last branch with count 0 and gets the plain login text and the
        // button path.
        if (cardEnabled) {
            if (authModesCount == 1) {
                instructions = ClientConfig.getString("WelcomeDialog.swipe");
            } else if (authModesCount == 2) {
                instructions = ClientConfig.getString("WelcomeDialog.swipe-or-login-enter");
                showInputFields = true;
            } else {
                instructions = ClientConfig.getString("WelcomeDialog.swipe-or-login");
            }
        } else if (authModes.contains("AUTO_LOGIN")) {
            instructions = ClientConfig.getString("WelcomeDialog.press");
        } else {
            if (authModesCount == 1) {
                instructions = ClientConfig.getString("WelcomeDialog.login-enter");
                showInputFields = true;
            } else {
                instructions = ClientConfig.getString("WelcomeDialog.login");
            }
        }

        // add instructions
        final String welcomeText = (conf.getCustomWelcomeText() != null) ?
                conf.getCustomWelcomeText() :
                ClientConfig.getString("StartupDialog.welcome") +
                        (conf.isDevicePanelSmall() ? " " : "\n\n") +
                        instructions;

        // When a custom welcome text is configured it replaces both the greeting and the chosen
        // instructions, so the instructions reach the screen only without it.
        final String[] lines = splitTextForWidth(labelAreaWidth, welcomeText);
        // The label area is at least 2 lines tall on a small panel and 5 otherwise; e.g. 3 wrapped
        // lines on a large panel still reserve 5 * LABEL_HEIGHT, so later controls start at the
        // same Y.
        final int labelAreaHeight = LABEL_HEIGHT * Math.max(lines.length, (conf.isDevicePanelSmall() ? 2 : 5));

        final LabelArea labelArea = newLabelArea(lines);
        labelArea.setBounds(getBorderSpace(), currentY, labelAreaWidth, labelAreaHeight);
        add(labelArea);

        // now the rest relative to the labelArea
        currentY = labelArea.getY() + labelArea.getHeight() + getSpace();

        if (cardEnabled) {
            // The image may be null or have zero width, so each use below checks it before
            // painting.
            final ImageIcon swipeLogo = loadIconFromFile(conf.isDevicePanelSmall() ?
                    "swipe-card-small.jpg" :
                    "swipe-card.jpg");

            // With card as the only mode the image is centred and no other controls are added,
            // leaving swipe as the only way in.
            if (authModesCount == 1) {
                if (swipeLogo != null && swipeLogo.getWidth() > 0) {
                    paintIcon(
                            swipeLogo,
                            this,
                            (getWidth() - swipeLogo.getWidth()) / 2,
                            currentY);
                }
            } else {
                // Controls start to the right of the image plus three gaps; without a usable image
                // they start at the border.
                int xPos;
                if (swipeLogo != null && swipeLogo.getWidth() > 0) {
                    xPos = getBorderSpace() + getSpace();
                    paintIcon(swipeLogo, this, xPos, currentY);
                    xPos += swipeLogo.getWidth() + (getSpace() * 3);
                } else {
                    xPos = getBorderSpace();
                }

                if (showInputFields) {
                    layoutTextFields(authModes, xPos, currentY);
                } else {
                    layoutAuthChoiceButtons(authModes, xPos, currentY);
                }
            }
        } else {
            final int xPos = getBorderSpace();

            if (showInputFields) {
                layoutTextFields(authModes, xPos, currentY);
            } else {
                layoutAuthChoiceButtons(authModes, xPos, currentY);
            }
        }
    }

    /**
     * Button width is capped at 300 and centred in the space between xPos and the right border;
     * e.g. width 800, border 10, xPos 10 gives min(300, 780) = 300 and buttonX = 10 + (800 - 10 -
     * 10 - 300) / 2 = 250.
     */
    private void layoutAuthChoiceButtons(Set authModes, int xPos, int yPos) {
        final int buttonWidth = Math.min(300, getWidth() - getBorderSpace() - xPos);
        final int buttonX = xPos + (getWidth() - xPos - getBorderSpace() - buttonWidth) / 2;
        int buttonY = yPos;

        // AUTO_LOGIN takes precedence over the other modes: only a start button is added, and the
        // same listener is also bound to the Enter hard key.
        if (authModes.contains("AUTO_LOGIN")) {
            logger.debug("Setup auto login.");

            final Button continueButton = newButton(ClientConfig.getString("WelcomeDialog.start"));
            continueButton.setBounds(buttonX, buttonY, buttonWidth, getButtonHeight());
            final ActionListener listener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    reportActivity("button: start");
                    Controller.getInstance().loginMethodSelected("AUTO_LOGIN");
                }
            };
            continueButton.addActionListener(listener);
            addHardKeyEnterListener(listener);
            buttonY += getButtonHeight() + getSpace();
            add(continueButton);

        } else {
            logger.debug("Add login choice buttons: " + authModes);

            // log in with username and password
            if (authModes.contains("USERNAME_PASSWORD")) {
                final Button usernamePasswordButton = newButton(ClientConfig.getString("WelcomeDialog.user-pwd"));
                usernamePasswordButton.setBounds(buttonX, buttonY, buttonWidth, getButtonHeight());
                usernamePasswordButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Presses are ignored while a card reader login is running, so a button
                        // cannot start a second login at the same time.
                        if (Controller.getInstance().isCardReaderLoginInProgress()) {
                            logger.debug("Card login in progress, ignore press of 'Username and Password'");
                            return;
                        }
                        reportActivity("button: username/password");
                        Controller.getInstance().loginMethodSelected("USERNAME_PASSWORD");
                    }
                });
                add(usernamePasswordButton);
                buttonY += getButtonHeight() + getSpace();
            }
            // log in with ID/PIN
            if (authModes.contains("ID")) { // id/pin authentication
                final Button idWithKeypadButton = newButton(ClientConfig.getString("AuthIDAndPinDialog.id"));
                idWithKeypadButton.setBounds(buttonX, buttonY, buttonWidth, getButtonHeight());
                idWithKeypadButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (Controller.getInstance().isCardReaderLoginInProgress()) {
                            logger.debug("Card login in progress, ignore press of 'ID Number'");
                            return;
                        }
                        reportActivity("button: ID");
                        Controller.getInstance().loginMethodSelected("ID");
                    }
                });
                add(idWithKeypadButton);
                buttonY += getButtonHeight() + getSpace();
            }
        }
    }

    private void layoutTextFields(Set authModes, int xPos, int yPos) {
        logger.debug("Adding login text fields: " + authModes);

        // Without USERNAME_PASSWORD the same two fields are labelled for ID and PIN instead.
        final boolean isUserPass = authModes.contains("USERNAME_PASSWORD");
        final ClientConfig config = ClientConfig.getInstance();

        final String userLabel = ClientConfig.getString(isUserPass ? "AuthUsernamePasswordDialog.user" : "AuthIDAndPinDialog.id");
        final String passLabel = ClientConfig.getString(isUserPass ? "AuthUsernamePasswordDialog.pwd" : "AuthIDAndPinDialog.pin");

        // Both fields share one label width, taken from the longer label's character count plus 2
        // and converted to pixels.
        final int minLabelWidth = calcWidthInPixels(Math.max(userLabel.length(), passLabel.length()) + 2);

        // fields
        int fieldY = yPos;

        // The user field's third constructor argument follows the config's mask flag, while the
        // second field always gets true.
        final boolean userMasked = config.isAuthMaskID();
        _userField = new TextField(this, userLabel, userMasked);
        _userField.layout(this, xPos, fieldY, minLabelWidth, getWidth() - getBorderSpace() - xPos, getButtonHeight());
        // Only the user field is set up to take input from the hard keys here.
        _userField.acceptInputFromHardKeys();

        fieldY += getButtonHeight() + getSpace();
        _passField = new TextField(this, passLabel, true);
        _passField.layout(this, xPos, fieldY, minLabelWidth, getWidth() - getBorderSpace() - xPos, getButtonHeight());

        fieldY += getButtonHeight() + getSpace();

        // The reset hard key clears both fields; it is registered even when the second field is
        // hidden below.
        addHardKeyResetListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _userField.setText("");
                _passField.setText("");
            }
        });

        // Hiding the second field moves fieldY back one row, so the login button takes the hidden
        // field's slot.
        if (!isUserPass && !config.isAuthIDPinRequired()) {
            // if we're not username/pass and pin is not required, hide the pin box
            _passField.setVisible(false);
            fieldY -= (getButtonHeight() + getSpace());
        }

        // buttons
        final int buttonWidth = Math.min(200, (getWidth() - xPos - getBorderSpace()) / 2);
        final Button login = newButton(ClientConfig.getString("login"));
        // The login button is right-aligned at up to 200 wide or half the free width; e.g. width
        // 800, border 10, xPos 10 gives min(200, 390) = 200 at x = 590.
        login.setBounds(getWidth() - getBorderSpace() - buttonWidth, fieldY, buttonWidth, getButtonHeight());
        // Shared by the login button and the Enter hard key; the user value is trimmed to empty
        // while the second field's text is passed as typed.
        final ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // button pressed
                    if (Controller.getInstance().isCardReaderLoginInProgress()) {
                        logger.debug("Card login in progress, ignore press of login");
                        return;
                    }
                    logger.debug("Login pressed.");

                    if (isUserPass) {
                        String error = AuthUsernamePasswordDialog.authenticateWithUsernameAndPassword(
                                WelcomeDialog.this,
                                StringUtils.trimToEmpty(_userField.getText()),
                                _passField.getText());

                        // A null or blank error string is treated as success, so no message is
                        // shown; the ID path's outcome is not checked here.
                        if (StringUtils.isNotBlank(error)) {
                            final MessageDialog md = new MessageDialog(WelcomeDialog.this);
                            md.showMessage(ClientConfig.getString("AuthIDAndPinDialog.login-failed"),
                                    ClientConfig.getString("AuthIDAndPinDialog.login-unable") + "\n\n" + error);
                        }
                    } else {
                        AuthIDAndPinDialog.authenticateWithIDAndPIN(
                                WelcomeDialog.this,
                                StringUtils.trimToEmpty(_userField.getText()),
                                _passField.getText());
                    }
                } catch (Throwable t) {
                    // Any Throwable from the login path, including errors, triggers a controller
                    // restart with the message attached.
                    getController().restartDueToError("Error occurred logging in. " + t.getMessage(), t);
                }
            }
        };
        login.addActionListener(listener);
        addHardKeyEnterListener(listener);
        add(login);
        fieldY += getButtonHeight() + getSpace();
    }

}
