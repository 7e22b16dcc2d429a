/*
 * Opens a titled dialog with no buttons and immediately starts code entry through
 * AccountSelectionWithCodeHelper, which lays its keyboard and messages over it.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;

import jp.co.velralio.dsdk.panel.Window;

import org.apache.log4j.Logger;

/**
 * This class handles account selection with a code.
 */
public class AccountSelectionWithCodeDialog extends BaseDialog {

	private static final Logger logger = Logger
			.getLogger(AccountSelectionWithCodeDialog.class);

	public AccountSelectionWithCodeDialog(Window parent) {
		super(parent, false);
	}

	public boolean showAndStart() {
		logger.debug("Selecting account with code");
		addTitleBar(ClientConfig
				.getString("AccountSelectionLongListDialog.select-account"));
		addFooterBar();
		show();

		final AccountSelectionWithCodeHelper h = new AccountSelectionWithCodeHelper(
				this,
				new AccountSelectionWithCodeHelper.AccountSelectedListener() {
					public void accountSelected(ServerConnection.SharedAccount acct) {
						getController().selectedSharedAccount(acct);
					}

					// Makes every not-found or disabled result reopen the keyboard.
					public boolean retryAccountSelection() {
						// will retry the account selection
						return true;
					}

					// Cancelling the keyboard hands control to the controller's exit path.
					public void cancelled() {
						getController().userRequestedExit();
					}
				});
		h.startAccountSelectionWithCode();

		return true;
	}

}
