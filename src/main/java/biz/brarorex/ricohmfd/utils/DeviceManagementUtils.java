/*
 * Replaces the scan-to-me address-book entry on the device: it deletes every user entry whose name
 * equals the configured button label, then, if the given address is non-blank, adds one
 * destination entry with that label and address. The work is skipped in the emulator or when no
 * admin username is configured. The local directory is opened with the admin credentials under an
 * exclusive lock and closed in a finally block. Failures are logged, not thrown; an auth failure
 * is also written to the server's application log when a connection exists.
 */
package biz.brarorex.ricohmfd.utils;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.Controller;

import java.net.PasswordAuthentication;

import jp.co.velralio.dip.devicemanagement.DeviceManagementException;
import jp.co.velralio.dip.devicemanagement.DeviceManagementService;
import jp.co.velralio.dip.devicemanagement.LocalDirectory;
import jp.co.velralio.dip.devicemanagement.OpenMode;
import jp.co.velralio.dip.devicemanagement.UserEntry;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DeviceManagementUtils {
    private static final Logger logger = Logger.getLogger(DeviceManagementUtils.class);

    /**
     * A null or blank emailAddress still removes the existing entries and then adds nothing, so
     * callers can use it to clear the button.
     */
    public static void removeAndAddScanToMeEmailAddress(String emailAddress) {
        if (RicohUtils.runningInEmulator()) {
            logger.debug("Don't add scan-to-me in emulator.");
            return;
        }
        ClientConfig config = ClientConfig.getInstance();

        if (StringUtils.isBlank(config.getAdminUsername())) {
            logger.debug("No admin username set, do not set scan-to-me.");
            return;
        }

        try {
            logger.debug("managing 'scan-to-me' email address in address book");

            // get local directory
            DeviceManagementService dmService = DeviceManagementService.createLocal(config.getXletProductID());
            LocalDirectory dir = dmService.getLocalDirectory();

            // open directory
            logger.debug("opening directory");
            dir.open(new PasswordAuthentication(config.getAdminUsername(), config.getAdminPassword().toCharArray()), 10,
                    OpenMode.EXCLUSIVE_LOCK);

            try {
                logger.debug("directory opened, removing existing users");

                // clean old entry
                UserEntry[] existing;
                // Each pass looks up the label again, and the loop ends only when that lookup
                // returns an empty array, so deleting continues until no entry with that name
                // remains.
                while ((existing = dir.getUsersByName(config.getScanToMeButtonLabel())).length > 0) {
                    for (int i = 0; i < existing.length; i++) {
                        logger.debug("deleting user, index: " + existing[i].getIndex());
                        dir.deleteUser(existing[i]);
                    }
                }

                // insert new entry
                if (StringUtils.isNotBlank(emailAddress)) {
                    logger.debug("adding user - label: " + config.getScanToMeButtonLabel() + ", email: " + emailAddress);
                    UserEntry user = new UserEntry();
                    user.setName(config.getScanToMeButtonLabel());
                    user.setMailAddress(emailAddress);
                    user.setDestination(true);
                    user.setKeyDisplayName(config.getScanToMeButtonLabel());
                    UserEntry added = dir.addUser(user);
                    logger.debug("added user, index: " + added.getIndex());
                }
            } finally {
                // Runs even when a delete or the add throws, so the exclusive lock is released
                // before the catch blocks below handle the exception.
                dir.close();
                logger.debug("directory closed");
            }

        } catch (DeviceManagementException ex) {
            // error code 3: authentication with the admin credentials failed
            if (ex.getErrorCode() == 3) {

                // The connection may be null, for example when no server session exists; then the
                // failure is only logged locally.
                ServerConnection conn = Controller.getInstance().getConnection();

                if (conn != null) {
                    conn.writeApplicationLog("WARN", ClientConfig.getString("Controller.scantome-admin-invalid"));
                }

                logger.warn("device management auth failure");
            } else {
                logger.error("device management exception, code=" + ex.getErrorCode());
            }
        } catch (Exception ex) {
            // Any other exception, runtime ones included, is logged and swallowed, so the caller
            // never sees a failure.
            logger.error("Error adding/removing scan to me email address: " + ex, ex);
        }
    }

}
