/*
 * Shows a status panel on the device while a background thread connects to the server, registers
 * the device, and loads global settings, device settings and custom messages into ClientConfig.
 * Any missing extension settings or messages are written back to the server as defaults.
 * showAndStart shows the dialog and calls startConnect, which refuses to start a second thread
 * while _attemptingConnection is set. doConnection retries every 10 seconds on ConnectionException
 * until it succeeds, registration is rejected, or stopNow clears the flag and wakes the wait. On
 * success the connection goes to Controller, after a one-time new-version message if there is one;
 * on failure the retry button appears and calls startConnect again.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.DeviceUtils;
import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientInfo;
import biz.brarorex.ricohmfd.Messages;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StartupDialog extends BaseDialog
{
    private static final Logger logger = Logger.getLogger(StartupDialog.class);

    /**
     * Set by startConnect and cleared by stopNow and by the connection thread's finally block. The
     * retry loop in doConnection runs only while this is true.
     */
    private boolean _attemptingConnection;
    private LabelArea _statusLabel;
    private Button _retryButton;
    /**
     * Static, so the new-version message appears at most once per class load, across retries and
     * across dialog instances.
     */
    private static boolean s_shownVersionWarning = false;

    public StartupDialog(Window parent)
    {
        super(parent, false);
        // The dialog is laid out to fill the parent's full size.
        int width = parent.getWidth();
        int height = parent.getHeight();

        String title = ClientConfig.getString("StartupDialog.starting");
        addTitleBar(title);
        addFooterBar(true);

        int yPos = getTitleBarHeight() + getBorderSpace();

        // The status label tells the device user what's going on
        _statusLabel = newLabelArea(null);
        // The label fills the space from below the title bar down to the button row. With
        // illustrative numbers height 480, yPos 50, space 10, button height 60 and border 10, it
        // is 480-50-10-60-10 = 350 pixels tall.
        _statusLabel.setBounds(getBorderSpace(), yPos,
                width - 2 * getBorderSpace(),
                (height - yPos) - getSpace() - getButtonHeight()
                        - getBorderSpace());
        add(_statusLabel);
        yPos += _statusLabel.getHeight() + getSpace();

        // The retry button
        _retryButton = newButton(ClientConfig.getString("StartupDialog.retry"));
        // Pinned to the bottom-left corner, 200 pixels wide, in the row the label leaves free.
        _retryButton.setBounds(getBorderSpace(), height - getBorderSpace()
                - getButtonHeight(), 200, getButtonHeight());
        // Starts hidden and disabled. Only a failed connection run shows it, either at the end of
        // doConnection or in the thread's Throwable handler.
        _retryButton.setEnabled(false);
        _retryButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                logger.debug("Retry pressed");
                // Goes through startConnect, so a press while an attempt is still running is
                // logged and ignored.
                startConnect();
            }
        });
        _retryButton.setVisible(false);
        add(_retryButton);
    }

    public boolean showAndStart()
    {
        // The dialog is shown first so status text is visible. startConnect returns at once
        // because the work runs on its own thread, so this method always returns true without
        // waiting for the connection.
        this.show();
        startConnect();
        getController().bringToForegroundIfRequired();
        return true;
    }

    /**
     * Clearing the flag makes the doConnection loop exit at its next check. notifyAll wakes the
     * 10-second retry wait early, and it must hold this monitor because that wait synchronizes on
     * this. A server call already in progress is not interrupted.
     */
    public synchronized void stopNow()
    {
        _attemptingConnection = false;
        this.notifyAll();
    }

    // Start the connection in a thread (to stop the GUI blocking)
    private synchronized void startConnect()
    {
        if (_attemptingConnection)
        {
            logger.debug("Already attempting to connect");
            return;
        }
        _attemptingConnection = true;

        // Any Throwable escaping doConnection, including runtime errors, shows the cannot-connect
        // text with the exception message and reveals the retry button. The finally block clears
        // the flag so a later retry can start a new thread.
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    doConnection();
                }
                catch (Throwable e)
                {
                    logger.error("Unexpected error connecting. "
                            + e.getMessage(), e);
                    updateStatusText(ClientConfig.getString(
                        "StartupDialog.cannot-connect", e.getMessage()));
                    _retryButton.setVisible(true);
                    _retryButton.setEnabled(true);
                    StartupDialog.this.repaint();
                }
                finally
                {
                    _attemptingConnection = false;
                }
            }
        }, "startup-" + System.currentTimeMillis());

        // A daemon thread, so a connection still retrying does not keep the JVM alive on its own.
        t.setDaemon(true);
        t.start();
    }

    public void updateStatusText(String txt)
    {
        // Does nothing if the label has not been created yet. A null text clears the label.
        if (_statusLabel != null)
        {
            if (txt == null)
            {
                txt = "";
            }
            // The row count is read once up front. Removing index 0 that many times shifts each
            // remaining row up until the label is empty, and only then is the new text split
            // across rows.
            int rows = _statusLabel.getRows();
            for (int i = 0; i < rows; i++)
            {
                _statusLabel.removeText(0);
            }
            splitAndAddTextToLabelArea(_statusLabel, txt);
            this.repaint();
        }
    }

    private void doConnection()
    {
        ServerConnection connection = null;
        int attempts = 1;

        // Hidden again at the start of each run so it cannot be pressed while this run is in
        // progress.
        _retryButton.setVisible(false);

        // Check the configuration and work out the device IP
        ClientConfig config = ClientConfig.getInstance();
        updateStatusText(ClientConfig.getString("StartupDialog.check-config"));
        // Worked out once per run, before the retry loop, not on every attempt.
        config.determineDeviceIP();

        // Becomes true only after registration and the full configuration load succeed. A
        // registration rejection leaves it false.
        boolean completedConnect = false;
        while (_attemptingConnection)
        {
            // On the first attempt this is empty; on the third it is "(3)", appended to the status
            // text.
            String attemptsStr = ((attempts > 1) ? "(" + attempts + ")" : "");
            try
            {
                updateStatusText(ClientConfig.getString(
                    "StartupDialog.connecting-name", config.getServerHostname())
                        + " ... " + attemptsStr);

                logger.debug("config=" + config.toString());
                // A new connection is opened on each attempt. A ConnectionException from here or
                // from any later server call goes to the retry handler below.
                connection = new ServerConnection(config.getServerHostname(),
                        config.getServerPort());
                // The half-second pauses between steps keep each status message on screen for at
                // least that long.
                sleep(500);

                updateStatusText(ClientConfig.getString("StartupDialog.connected"));

                String deviceName;
                // A non-blank unique name is used, trimmed. Otherwise the name is "ricoh-" plus
                // the trimmed serial number, so " 1234 " gives "ricoh-1234". It is empty if
                // neither is set.
                if (StringUtils.isNotBlank(config.getDeviceUniqueName()))
                {
                    deviceName = StringUtils.trimToEmpty(config
                            .getDeviceUniqueName());
                }
                else
                {
                    String devSerialNo = config.getDeviceSerialNo();
                    if (StringUtils.isBlank(devSerialNo))
                    {
                        deviceName = "";
                    }
                    else
                    {
                        deviceName = "ricoh-" + devSerialNo.trim();
                    }
                }

                sleep(500);
                // A blank deviceId in the reply means the server rejected the registration, and
                // the reply's errorCode and errorMessage explain why.
                Hashtable r = connection.registerDevice(deviceName, ClientInfo.DEVICE_TYPE);
                String deviceId = (String) r.get("deviceId");

                if (StringUtils.isBlank(deviceId))
                {
                    String code = (String) r.get("errorCode");
                    String msg = (String) r.get("errorMessage");
                    // Known error codes map to localized status texts. Any other code shows the
                    // generic error followed by the server's message. None of these are retried:
                    // the break below ends the loop with completedConnect false.
                    if (code.equals("DUPLICATE_NAME"))
                    {
                        updateStatusText(ClientConfig.getString(
                            "StartupDialog.duplicate", deviceName));
                    }
                    else if (code.equals("INVALID_TYPE"))
                    {
                        updateStatusText(ClientConfig
                                .getString("StartupDialog.bad-type"));
                    }
                    else if (code.equals("NOT_LICENSED"))
                    {
                        updateStatusText(ClientConfig
                                .getString("StartupDialog.insufficient-license"));
                    }
                    else
                    {
                        updateStatusText(ClientConfig
                                .getString("StartupDialog.misc-error")
                                + " : "
                                + msg);
                    }
                }
                else
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Registered as device: " + deviceId);
                    }

                    updateStatusText(ClientConfig
                            .getString("StartupDialog.retrieving"));
                    sleep(500);
                    // Global config is loaded first because its server-locale value chooses the
                    // default paper sizes used while loading the device config.
                    Hashtable globalConfig = connection.getAllGlobalConfig();
                    loadGlobalConfig(config, globalConfig);

                    Hashtable deviceConfig = connection.getAllDeviceConfig();
                    loadDeviceConfigAndSetDefaults(connection, (String) globalConfig
                            .get("server-locale"), config, deviceConfig);

                    Hashtable messages = connection.getAllDeviceMessages();
                    // getCustomText collects every message key the server lacked, mapped to
                    // "DEFAULT", so they can be written back in one call below.
                    Hashtable newMessages = new Hashtable();
                    String txt = getCustomText(messages, newMessages,
                            "welcome-text", null);
                    config.setCustomWelcomeText(txt);
                    // The copier-enabled default is enabled-1 alone when the SDK major version is
                    // 10 or higher. Below that, enabled-2 is appended after one newline on a small
                    // panel or two otherwise; for example SDK 9 on a large panel gives enabled-1,
                    // blank line, enabled-2.
                    txt = getCustomText(
                        messages,
                        newMessages,
                        "copier-enabled-text",
                        ClientConfig.getString("StartupDialog.enabled-1")
                            + (RicohUtils.getSDKVersion()[0] >= 10 ? ""
                                    : ((config.isDevicePanelSmall() ? "\n"
                                            : "\n\n") + ClientConfig
                                            .getString("StartupDialog.enabled-2"))));
                    config.setCopierEnabledText(txt);
                    txt = getCustomText(messages, newMessages,
                            "session-page-limit", ClientConfig.getString(
                                "EnableMFPDialog.page-limit-reached"));
                    config.setCustomSessionPageLimitText(txt);

                    if (newMessages.size() > 0)
                    {
                        connection.setDeviceMessages(newMessages);
                    }

                    updateStatusText(ClientConfig
                            .getString("StartupDialog.got-config"));
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Updated config: " + config);
                    }
                    completedConnect = true;
                }
                // Both success and a registration rejection leave the loop here. Only a
                // ConnectionException loops for another attempt.
                break;
            }
            catch (ServerConnection.ConnectionException e)
            {
                logger.error("Error connecting to server. " + e.getMessage());
                Throwable cause = e.getCause();

                // When the cause is an IOException the status text is not changed, so the
                // connecting message with its attempt count stays up. Other failures show
                // connect-error with the exception message.
                if (cause == null || (!(cause instanceof IOException)))
                {
                    updateStatusText(ClientConfig.getString(
                        "StartupDialog.connect-error", e.getMessage())
                        + " : " + attemptsStr);
                }
                connection = null;

                // Wait for some time before retrying
                synchronized (this)
                {
                    try
                    {
                        this.wait(10000);
                    }
                    catch (InterruptedException ex)
                    {
                        // Ignored
                    }
                }

                ++attempts;
            }
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Finished trying to connect. Connected: "
                    + completedConnect);
        }
        // A connection is only still held here after a registration rejection. It is closed before
        // the retry button is re-enabled for the user.
        if (!completedConnect)
        {
            if (connection != null)
            {
                connection.close();
            }
            _retryButton.setVisible(true);
            _retryButton.setEnabled(true);
            StartupDialog.this.repaint();
        }
        else
        {
            // With a pending new-version message not yet shown, the connection is handed to
            // Controller only from the message dialog's listener. Otherwise it is handed over
            // directly.
            String newVersionMsg = ClientInfo.getNewVersionAvailableMessage();
            if (!s_shownVersionWarning
                    && !StringUtils.isBlank(newVersionMsg))
            {
                s_shownVersionWarning = true;
                // A final copy, so the anonymous listener can capture the connection.
                final ServerConnection myConn = connection;
                MessageDialog md = new MessageDialog(this,
                        new ActionListener()
                        {
                            public void actionPerformed(ActionEvent event)
                            {
                                Controller.getInstance().connectionEstablished(
                                        myConn);
                            }
                        });
                md.showMessage(ClientConfig
                        .getString("StartupDialog.new-version"),
                        newVersionMsg);
            }
            else
            {
                Controller.getInstance().connectionEstablished(connection);
            }
        }
    }

    // Checks the hashtable for a key. If not found or it's "DEFAULT" then the
    // defaultMsg is being
    // returned. Otherwise the message in the hashtable is returned.
    private String getCustomText(Hashtable serverMessages,
            Hashtable newMessages, String key, String defaultMessage)
    {
        // Only a blank or missing key is recorded in newMessages. A value already set to "DEFAULT"
        // in any case also yields the default but is not sent back. The default may be null, as
        // for the welcome text.
        String txt = StringUtils.trimToEmpty((String) serverMessages.get(key));
        if ((txt.length() == 0) || txt.equalsIgnoreCase("DEFAULT"))
        {
            if (txt.length() == 0)
            {
                newMessages.put(key, "DEFAULT");
            }
            txt = defaultMessage;
        }
        return txt;
    }

    /**
     * Copies currency formatting and the app server's display name and version from the global
     * settings. Name and version are set only when non-blank, so otherwise ClientConfig keeps
     * whatever it already held.
     */
    private void loadGlobalConfig(ClientConfig config, Hashtable globalConfig)
    {
        logger.debug("Loading global configuration");

        String currencySymbol = StringUtils.trimToEmpty((String) globalConfig
                .get("currency-symbol"));
        char decimalSymbol = '.';
        String v = StringUtils.trimToEmpty((String) globalConfig.get("decimal-symbol"));
        // Only a leading '.' or ',' is taken. For example ",00" gives ',' and "x" or blank falls
        // back to '.'.
        if (v.startsWith(".") || v.startsWith(","))
        {
            decimalSymbol = v.charAt(0);
        }

        int balanceDecimals = 2; // default
        // This value is expected as an Integer object, not a string. When it is absent, 2 decimals
        // are used.
        Integer i = (Integer) globalConfig.get("balance-decimals");
        if (i != null)
        {
            balanceDecimals = i.intValue();
        }
        config.setCreditFormattingSettings(currencySymbol, decimalSymbol,
                balanceDecimals);

        v = StringUtils.trimToEmpty((String) globalConfig.get("app-server-name"));
        if (StringUtils.isNotBlank(v))
        {
            config.setAppServerDisplayName(v);
        }
        v = StringUtils.trimToEmpty((String) globalConfig
                .get("app-server-version"));
        if (StringUtils.isNotBlank(v))
        {
            config.setAppServerVersion(v);
        }
    }

    /**
     * Reads each device setting into ClientConfig. Each blank "ext-device.ricoh.*" key gets a
     * default placed in newConfigs, and all of them are sent to the server in one call at the end.
     * "system.*" keys are only read, never written back.
     */
    private void loadDeviceConfigAndSetDefaults(ServerConnection connection,
            String serverLocale, ClientConfig config, Hashtable deviceConfig)
    {
        logger.debug("Loading device configuration");

        // Function flags come from substring matches, so "COPIER,FAX" enables copier and fax and
        // disables the other two. A blank value leaves earlier flags untouched, and if all end up
        // false, copier alone is forced on.
        String v = (String) deviceConfig.get("system.device-function");
        if (StringUtils.isNotBlank(v))
        {
            config.setDeviceFunctionCopier(v.indexOf("COPIER") >= 0);
            config.setDeviceFunctionScanner(v.indexOf("SCANNER") >= 0);
            config.setDeviceFunctionFax(v.indexOf("FAX") >= 0);
            config.setDeviceFunctionReleaseStation(v
                    .indexOf("RELEASE_STATION") >= 0);
        }
        if (!config.isDeviceFunctionCopier()
                && !config.isDeviceFunctionScanner()
                && !config.isDeviceFunctionFax()
                && !config.isDeviceFunctionReleaseStation())
        {
            logger.warn("No functions defined, assuming copier. " + v);
            config.setDeviceFunctionCopier(true);
            config.setDeviceFunctionScanner(false);
            config.setDeviceFunctionFax(false);
            config.setDeviceFunctionReleaseStation(false);
        }

        Set authModes = new HashSet();
        v = StringUtils.trimToEmpty((String) deviceConfig
                .get("system.allowed-auth-modes"));
        // Each comma and each space acts as a separator, and runs of separators produce no empty
        // tokens. Unrecognised tokens are dropped, and USERNAME_PASSWORD is used if nothing valid
        // remains.
        String[] authModesArray = StringUtils.split(v, ", ");
        for (int i = 0; i < authModesArray.length; i++)
        {
            String t = StringUtils.trimToEmpty(authModesArray[i]);
            if (t.length() > 0
                    && (t.equals("AUTO_LOGIN") || t.equals("ID")
                            || t.equals("CARD") || t
                            .equals("USERNAME_PASSWORD")))
            {
                authModes.add(t);
            }
        }
        if (authModes.size() == 0)
        {
            logger.warn("No auth methods enabled, assume username/password");
            authModes.add("USERNAME_PASSWORD");
        }
        // The auto-login user name is stored whenever AUTO_LOGIN is allowed. If other modes are
        // also allowed, AUTO_LOGIN itself is removed, so "AUTO_LOGIN, CARD" ends as {CARD}.
        if (authModes.contains("AUTO_LOGIN"))
        {
            v = (String) deviceConfig.get("system.auto-login-user-name");
            config.setAutoLoginUsername(StringUtils.trimToEmpty(v));
            if (authModes.size() > 1)
            {
                logger.warn("Auto login is enabled with other options.  Remove auto login.");
                authModes.remove("AUTO_LOGIN");
            }
        }
        config.setAllowedAuthModes(authModes);

        v = (String) deviceConfig.get("system.auth-mask-id-number");
        // For these yes/no flags a blank value means false, except account confirmation below,
        // which defaults to true.
        config.setAuthMaskID(parseStringYesNo(v, false));

        v = (String) deviceConfig.get("system.disabled-by-admin");
        config.setDisabledByAdmin(parseStringYesNo(v, false));

        v = (String) deviceConfig.get("system.config-last-updated");
        config.setConfigLastUpdatedStr(StringUtils.trimToEmpty(v));

        // PIN requirements for ID and card login
        v = (String) deviceConfig.get("system.auth-id-login-requires-pin");
        config.setAuthIDPinRequired(parseStringYesNo(v, false));
        v = (String) deviceConfig.get("system.auth-card-login-requires-pin");
        config.setAuthCardPinRequired(parseStringYesNo(v, false));

        v = (String) deviceConfig.get("system.is-release-any");
        config.setReleaseAnyMode(parseStringYesNo(v, false));

        v = (String) deviceConfig.get("system.release-all-on-login");
        config.setReleaseAllOnLogin(parseStringYesNo(v, false));
        logger.debug(" deviceConfig.get(\"system.release-all-on-login\") = "
                + v);
        logger.debug("config.isReleaseAllOnLogin() = "
                + config.isReleaseAllOnLogin());

        v = (String) deviceConfig.get("system.account-confirmation");
        config.setShowAccountConfirmation(parseStringYesNo(v, true));

        Hashtable newConfigs = new Hashtable();
        // Paper sizes are reset from the server locale on every load. A blank limit-reference size
        // then takes the small size and is written back to the server.
        config.setPaperSizeSmall(DeviceUtils.getDefaultSmallPaperSize(serverLocale));
        config.setPaperSizeLarge(DeviceUtils.getDefaultLargePaperSize(serverLocale));

        // Limit reference paper size
        v = (String) deviceConfig
                .get("ext-device.ricoh.limit-reference.paper-size");
        if (StringUtils.isBlank(v))
        {
            String limitPaperSize = config.getPaperSizeSmall();
            newConfigs.put("ext-device.ricoh.limit-reference.paper-size",
                    limitPaperSize);
            config.setLimitReferencePaperSize(limitPaperSize);
        }
        else
        {
            config.setLimitReferencePaperSize(v);
        }

        // Limit reference duplex
        v = (String) deviceConfig
                .get("ext-device.ricoh.limit-reference.duplex");
        if (StringUtils.isBlank(v))
        {
            newConfigs.put("ext-device.ricoh.limit-reference.duplex", "N");
            config.setLimitReferenceDuplex(false);
        }
        else
        {
            // Any value starting with Y or y after trimming means duplex; everything else means
            // simplex.
            config.setLimitReferenceDuplex(v.trim().toUpperCase().startsWith(
                    "Y"));
        }

        // Session page limit
        v = (String) deviceConfig.get("ext-device.ricoh.session-page-limit");
        if (StringUtils.isBlank(v))
        {
            newConfigs.put("ext-device.ricoh.session-page-limit", "NONE");
            v = "NONE";
        }

        // "NONE" in any case, or a value that fails to parse, sets the limit to Integer.MAX_VALUE,
        // which no session page count can reach. "NONE" is stored on the server only when the key
        // was blank.
        if ("NONE".equalsIgnoreCase(v))
        {
            config.setSessionPageLimit(Integer.MAX_VALUE);
        }
        else
        {
            try
            {
                int intVal = Integer.parseInt(v);
                config.setSessionPageLimit(intVal);
            }
            catch (NumberFormatException e)
            {
                logger.warn("Problem session page limit: " + v);
                config.setSessionPageLimit(Integer.MAX_VALUE);
            }
        }

        // Global scan NX SSO
        v = (String) deviceConfig
                .get("ext-device.ricoh.global-scan-nx-sso.enabled");
        if (StringUtils.isBlank(v))
        {
            newConfigs.put("ext-device.ricoh.global-scan-nx-sso.enabled", "N");
            config.setEnableGlobalScanSSO(false);
        }
        else
        {
            config.setEnableGlobalScanSSO(parseStringYesNo(v, true));
        }

        // Global scan NX SSO domain
        v = (String) deviceConfig
                .get("ext-device.ricoh.global-scan-nx-sso.domain");
        // The server stores "NOT-DEFINED" as a placeholder for a blank key, and it is read back as
        // an empty domain. The match is case-sensitive.
        if (StringUtils.isBlank(v))
        {
            newConfigs.put("ext-device.ricoh.global-scan-nx-sso.domain",
                    "NOT-DEFINED");
            config.setGlobalScanSSODomain("");
        }
        else
        {
            if (v.equals("NOT-DEFINED"))
            {
                v = "";
            }
            config.setGlobalScanSSODomain(v);
        }

        // Global scan NX SSO home directory template
        v = (String) deviceConfig
                .get("ext-device.ricoh.global-scan-nx-sso.home-dir-template");
        // Uses the same "NOT-DEFINED" placeholder rule as the domain above.
        if (StringUtils.isBlank(v))
        {
            newConfigs.put(
                    "ext-device.ricoh.global-scan-nx-sso.home-dir-template",
                    "NOT-DEFINED");
            config.setGlobalScanSSOHomeDirTemplate("");
        }
        else
        {
            if (v.equals("NOT-DEFINED"))
            {
                v = "";
            }
            config.setGlobalScanSSOHomeDirTemplate(v);
        }

        // Other app buttons
        if (this.getController().supportsBringingAppsToForeground())
        {
            v = (String) deviceConfig.get("ext-device.ricoh.app-button1.label");
            if (StringUtils.isBlank(v))
            {
                newConfigs.put("ext-device.ricoh.app-button1.label",
                        "Application 1");
            }
            else
            {
                config
                        .setOtherAppButton1Label(StringUtils.trimToEmpty(v));

            }
            v = (String) deviceConfig
                    .get("ext-device.ricoh.app-button1.product-id");
            if (StringUtils.isBlank(v))
            {
                newConfigs.put("ext-device.ricoh.app-button1.product-id",
                        "DISABLED");
            }
            else
            {
                config
                        .setOtherAppButton1ProductId(StringUtils.trimToEmpty(v));
            }

            v = (String) deviceConfig.get("ext-device.ricoh.app-button2.label");
            if (StringUtils.isBlank(v))
            {
                newConfigs.put("ext-device.ricoh.app-button2.label",
                        "Application 2");
            }
            else
            {
                config
                        .setOtherAppButton2Label(StringUtils.trimToEmpty(v));
            }
            v = (String) deviceConfig
                    .get("ext-device.ricoh.app-button2.product-id");
            if (StringUtils.isBlank(v))
            {
                newConfigs.put("ext-device.ricoh.app-button2.product-id",
                        "DISABLED");
            }
            else
            {
                config
                        .setOtherAppButton2ProductId(StringUtils.trimToEmpty(v));
            }
        }

        // Permission Product IDs
        ArrayList permProdIds = config.getPermissionProductIds();
        permProdIds.clear();
        permProdIds.add(config.getXletProductID());
        v = (String) deviceConfig
                .get("ext-device.ricoh.permission-product-ids");
        if (StringUtils.isBlank(v))
        {
            newConfigs.put("ext-device.ricoh.permission-product-ids",
                    "DEFAULT");
        }
        else if (!v.equals("DEFAULT"))
        {
            // Split on commas & add each non-blank (trimmed) id to the array
            String[] vs = StringUtils.split(v, ",");
            for (int i = 0; i < vs.length; i++)
            {
                String pid = vs[i];
                if (StringUtils.isNotBlank(pid))
                {
                    permProdIds.add(pid.trim());
                }
            }
        }

        // Scan to me
        v = (String) deviceConfig.get("ext-device.ricoh.scan-to-me.enabled");
        if (StringUtils.isBlank(v))
        {
            newConfigs.put("ext-device.ricoh.scan-to-me.enabled", "N");
            config.setScanToMe(false);
        }
        else
        {
            config.setScanToMe(parseStringYesNo(v, false));
        }

        // A blank key stores "DEFAULT" on the server.
        v = (String) deviceConfig.get("ext-device.ricoh.scan-to-me.label");
        if (StringUtils.isBlank(v))
        {
            newConfigs.put("ext-device.ricoh.scan-to-me.label", "DEFAULT");
            v = "DEFAULT";
        }

        // Either label is cut to its first 15 characters.
        if ("DEFAULT".equalsIgnoreCase(v))
        {
            config.setScanToMeButtonLabel(StringUtils.left(ClientConfig
                    .getString("StartupDialog.scan-to-me"), 15));
        }
        else
        {
            config.setScanToMeButtonLabel(StringUtils.left(StringUtils
                    .trimToEmpty(v), 15));
        }

        // Show cost
        v = (String) deviceConfig.get("ext-device.ricoh.release.show-cost");
        if (StringUtils.isBlank(v))
        {
            // A blank value means costs are shown, and "Y" is stored on the server.
            newConfigs.put("ext-device.ricoh.release.show-cost", "Y");
            config.setShowCost(true);
        }
        else
        {
            config.setShowCost(v.trim().toUpperCase().startsWith("Y"));
        }

        // Card reader allow sleep
        v = (String) deviceConfig
                .get("ext-device.ricoh.card-reader.allow-sleep");
        if (StringUtils.isBlank(v))
        {
            newConfigs.put("ext-device.ricoh.card-reader.allow-sleep", "N");
            config.setCardReaderAllowSleep(false);
        }
        else
        {
            config.setCardReaderAllowSleep(v.trim().toUpperCase().startsWith(
                    "Y"));
        }

        // Language
        v = (String) deviceConfig.get("ext-device.ricoh.locale");
        // A blank key or "DEFAULT" leaves any existing locale override in place rather than
        // clearing it.
        if (StringUtils.isBlank(v))
        {
            newConfigs.put("ext-device.ricoh.locale", "DEFAULT");
        }
        else if (!v.equalsIgnoreCase("DEFAULT"))
        {
            config.setLocaleOverride(Messages.getLocaleFromString(v));
        }

        // Auto switch seconds for account selection
        int defaultAutoSwitchMillis = 8000;
        // Reset to 8 seconds first, so a blank, "DEFAULT" or unparseable value ends at 8000 ms. A
        // parsed value is capped at 60 seconds: "90" gives 60000 ms and "5" gives 5000 ms.
        config.setAccountConfirmationAutoSwitchMillis(defaultAutoSwitchMillis);
        v = (String) deviceConfig
                .get("ext-device.ricoh.account-confirm.auto-switch.seconds");
        if (StringUtils.isBlank(v))
        {
            newConfigs.put("ext-device.ricoh.account-confirm.auto-switch.seconds",
                    "DEFAULT");
        }
        else if (!v.equalsIgnoreCase("DEFAULT"))
        {
            try
            {
                int intVal = Integer.parseInt(v);
                intVal = Math.min(intVal, 60); /* Max 60 secs */
                config.setAccountConfirmationAutoSwitchMillis(intVal * 1000);
            }
            catch (NumberFormatException e)
            {
                logger.warn("Problem parsing auto-switch secs: " + v);
            }
        }

        // Inactivity timeout (minimum 10 secs)
        v = (String) deviceConfig.get("system.inactivity-timeout-secs");
        // Values below 10 are raised to 10, so "3" gives 10000 ms. A blank or unparseable value
        // leaves the earlier timeout unchanged.
        if (StringUtils.isNotBlank(v))
        {
            try
            {
                int intVal = Integer.parseInt(v);
                if (intVal < 10)
                {
                    intVal = 10;
                }
                config.setInactivityTimeMillis(intVal * 1000);
            }
            catch (NumberFormatException e)
            {
                logger.warn("Problem parsing inactivity timeout secs: " + v);
            }
        }

        // A single write-back of all missing keys, skipped when the server already had every one.
        if (newConfigs.size() > 0)
        {
            connection.setDeviceConfigs(newConfigs);
        }
    }

    /**
     * A blank string returns the given default. Otherwise only the first character counts: "yes"
     * and "y" give true, and "No" or "1" give false.
     */
    private boolean parseStringYesNo(String s, boolean defaultIfEmpty)
    {
        if (StringUtils.isBlank(s))
        {
            return defaultIfEmpty;
        }
        else
        {
            return (s.toUpperCase().charAt(0) == 'Y');
        }
    }
}
