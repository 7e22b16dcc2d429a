/*
 * Checks administrator credentials by opening the device's local directory with them under an
 * exclusive lock and then closing it. In the emulator it only waits two seconds. On success it
 * stores the name and password in the client config, saves the runtime config file and tells the
 * controller. logon returns null on success or an error message to display. The logon-in-progress
 * state is set first and cleared in a finally block, so every return path clears it.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.net.PasswordAuthentication;

import jp.co.velralio.dip.devicemanagement.DeviceManagementException;
import jp.co.velralio.dip.devicemanagement.DeviceManagementService;
import jp.co.velralio.dip.devicemanagement.LocalDirectory;
import jp.co.velralio.dip.devicemanagement.OpenMode;
import jp.co.velralio.dsdk.panel.Window;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AdminUsernamePasswordDialog extends AbstractUsernamePasswordDialog {

	private static final Logger logger = Logger
			.getLogger(AdminUsernamePasswordDialog.class);


	public AdminUsernamePasswordDialog(final Window parent) {
		super(parent);
	}

	String getTitleText() {
		return ClientConfig
				.getString("AdminUsernamePasswordDialog.enter-user-pwd");
	}

	/**
	 * Returns null when authentication and saving succeed, otherwise a text for the user; the
	 * password is never logged.
	 */
	String logon(String userName, String password) {
		if (logger.isDebugEnabled()) {
			logger.debug("Attempting login as admin: " + userName
					+ " Password: (masked)");
		}

		logonInProgress();

		try {

			if (RicohUtils.runningInEmulator()) {

				try {
					Thread.sleep(2000L);
				} catch (InterruptedException ingore) {
				}
			} else {

				try {
					final ClientConfig config = ClientConfig.getInstance();

					DeviceManagementService dmService = DeviceManagementService
							.createLocal(config.getXletProductID());

					LocalDirectory dir = dmService.getLocalDirectory();

					logger.debug("opening directory");

					// Succeeding in opening the directory is the credential check; it is closed
					// straight away since nothing is read.
					dir.open(new PasswordAuthentication(userName, password
							.toCharArray()), 10, OpenMode.EXCLUSIVE_LOCK);

					dir.close();

				} catch (DeviceManagementException ex) {

					// error code 3: authentication failed
					if (ex.getErrorCode() == 3) {
						return ClientConfig
								.getString("AdminUsernamePasswordDialog.invalid-auth");
					}

					logger.error("device management exception, code="
							+ ex.getErrorCode());

					// Other codes are shown by number; a busy device gets a readable hint instead.
					String extraMsg;
					extraMsg = "Error code: " + ex.getErrorCode();
					// error code 2: device busy
					if (ex.getErrorCode() == 2) {
						extraMsg = "System is busy, please try again later.";
					}

					return ClientConfig
							.getString("AuthUsernamePasswordDialog.error-processing-login")
							+ " " + extraMsg;

				} catch (Exception ex) {
					logger.error(ex, ex);

					// A null exception message becomes empty through trimToEmpty.
					return ClientConfig
							.getString("AuthUsernamePasswordDialog.error-processing-login-msg")
							+ StringUtils.trimToEmpty(ex.getMessage());
				}

			}

			final ClientConfig config = ClientConfig.getInstance();

			// authentication succeeded; store the credentials in the local
			// config file
			config.setAdminUsername(userName);
			config.setAdminPassword(password);

			try {
				config.saveRuntimeConfigFile();
			} catch (Throwable e) {
				final String error = ClientConfig
						.getString("FirstStartConfigDialog.error")+" "+e.getMessage();
				logger.error(
						"Error saving runtime configuration file: "
								+ e.getMessage(), e);
				return error;
			}

			Controller.getInstance().adminAuthenticated();

		} finally {
			// Runs on the early error returns as well as on success.
			cancelLogonInProgress();
		}

		return null;
	}

	/**
	 * Cancelling sends control back to establishing the server connection and configuring.
	 */
	void cancel() {
		logger.debug("admin login cancelled");
		getController().establishConnectionAndConfigure();
	}

}
