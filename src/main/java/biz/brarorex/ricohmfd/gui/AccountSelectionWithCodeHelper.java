/*
 * Runs shared-account selection by typed code: it opens a soft keyboard, looks the code up for the
 * logged-in user over the caller's server connection, and passes an enabled match to the caller's
 * controller. Blank, unknown or disabled codes raise a message dialog, and dismissing it reopens
 * the keyboard if the listener's retryAccountSelection returns true. A cancelled keyboard goes to
 * the listener's cancelled method. Any failure opening the keyboard or looking up the code
 * restarts through the controller with an error message.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;

public class AccountSelectionWithCodeHelper {

	private BaseDialog _caller;

	private AccountSelectedListener _listener;

	public AccountSelectionWithCodeHelper(BaseDialog caller,
			AccountSelectedListener listener) {
		this._caller = caller;
		this._listener = listener;
	}

	/**
	 * Starts with empty text; a null result from the keyboard means the user cancelled, and any
	 * other text, even blank, goes to checkAccountCode.
	 */
	public void startAccountSelectionWithCode() {
		try {
			RicohUtils
					.displaySoftKeyboard(
							_caller,
							ClientConfig
									.getString("AccountSelectionWithCodeHelper.enter-code-pin"),
							"", 100, false, new RicohUtils.SoftKeyboardResultListener() {

								public void result(String text) {
									if (text == null) {
										_listener.cancelled();
									} else {
										checkAccountCode(text);
									}
								}
							});
		} catch (Throwable e) {
			_caller
					.getController()
					.restartDueToError(
							ClientConfig
									.getString("AccountSelectionWithCodeHelper.cannot-open-keyboard"),
							e);
		}
	}

	private void checkAccountCode(final String accountCode) {
		try {

			// A blank code skips the server lookup; when no retry is wanted it returns silently
			// and leaves the caller's dialog as it was.
			if (StringUtils.isBlank(accountCode)) {
				_caller.reportActivity("button: blank code");
				if (_listener.retryAccountSelection()) {
					displayMessageAndRetryIfRequired(
							ClientConfig
									.getString("AccountSelectionWithCodeHelper.account-not-found"),
							ClientConfig
									.getString("AccountSelectionWithCodeHelper.no-matching-account"));
				}
				return;
			}

			final ClientGlobal global = ClientGlobal.getInstance();

			// Lookup is by the full code together with the logged-in user name; null means no
			// matching account.
			final ServerConnection.SharedAccount acc = _caller.getConnection()
					.getSharedAccountByFullCode(global.getLoggedInUserName(),
							accountCode);
			if (acc == null) {
				displayMessageAndRetryIfRequired(
						ClientConfig
								.getString("AccountSelectionWithCodeHelper.account-not-found"),
						ClientConfig
								.getString("AccountSelectionWithCodeHelper.no-matching-account"));
			} else {
				if (!acc.enabled) {
					displayMessageAndRetryIfRequired(
							ClientConfig
									.getString("AccountSelectionShortListDialog.account-disabled"),
							ClientConfig
									.getString("AccountSelectionShortListDialog.account-disabled-msg"));
				} else {
					_caller.getController().selectedSharedAccount(acc);
				}
			}
		} catch (Exception e) {
			_caller
					.getController()
					.restartDueToError(
							ClientConfig
									.getString("AccountSelectionWithCodeHelper.error-account-code")
									+ " " + e.getMessage(), e);
		}

	}

	/**
	 * The message dialog's action listener runs when it is dismissed. When a retry is wanted, a
	 * separate thread waits 500 ms before reopening the keyboard, so the listener returns and the
	 * message can close first. Each thread name carries the current time in milliseconds.
	 */
	private void displayMessageAndRetryIfRequired(String title, String message) {
		final MessageDialog md = new MessageDialog(_caller,
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						_caller.reportActivity("button: msg-and-retry");
						if (_listener.retryAccountSelection()) {
							// give dialog a chance to close
							Thread t = new Thread(new Runnable() {
								public void run() {
									try {

										try {
											Thread.sleep(500);
										} catch (InterruptedException ingore) {
										}

										startAccountSelectionWithCode();
									} catch (Throwable e) {
										_caller
												.getController()
												.restartDueToError(
														"Error entering PIN/code: "
																+ e
																		.getMessage(),
														e);
									}
								}
							}, "retry-code-" + System.currentTimeMillis());
							t.start();
						}
					}
				});
		md.showMessage(title, message);
	}

	/**
	 * Lets each caller set its own policy: retryAccountSelection decides whether a message leads
	 * back to the keyboard, and cancelled handles a dismissed keyboard.
	 */
	public interface AccountSelectedListener {
		public void accountSelected(ServerConnection.SharedAccount acct);

		public boolean retryAccountSelection();

		public void cancelled();
	}

}
