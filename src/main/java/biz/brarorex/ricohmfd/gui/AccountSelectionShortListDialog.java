/*
 * Shows the accounts the logged-in user can charge as buttons in a two-column grid, capped at a
 * slot limit set by panel size. getMaxAccountsForShortList lets callers check how many shared
 * accounts fit once the optional personal-account and code-entry buttons have taken their slots.
 * showAndStart reads the user's flags from global state and builds the title, exit or back button
 * and footer. It then fills the left column top-down before moving to the right one, and each
 * button hands the choice to the controller. The list given to the constructor is reordered in
 * place, so the caller sees the default account moved to the front.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;

import java.util.List;

import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

/**
 * Displays a list of accounts to select from in a 2 column grid.
 */
public class AccountSelectionShortListDialog extends BaseDialog {

	private static final Logger logger = Logger
			.getLogger(AccountSelectionShortListDialog.class);

	/**
	 * Holds the caller's list object itself; elements are cast to ServerConnection.SharedAccount,
	 * and showAndStart may move an element to index 0.
	 */
	private List _accounts;

	private static final int MAX_BUTTONS_TO_DISPLAY = 10;

	/**
	 * With the half-split in showAndStart, each column holds 4 buttons on a small panel and 5
	 * otherwise.
	 */
	private static final int MAX_BUTTONS_TO_DISPLAY_SMALL = 8;

	public AccountSelectionShortListDialog(Window parent, List accounts) {
		super(parent, false);
		this._accounts = accounts;
	}

	private static int getMaxButtonsToDisplay() {
		return ClientConfig.getInstance().isDevicePanelSmall() ? MAX_BUTTONS_TO_DISPLAY_SMALL
				: MAX_BUTTONS_TO_DISPLAY;
	}

	/**
	 * Starts from the panel's slot limit and subtracts one slot for each extra button the user
	 * will see, e.g. 10 slots with both flags set leaves 8 accounts; null details give the full
	 * limit.
	 */
	public static int getMaxAccountsForShortList(
			final ServerConnection.UserDetails ud) {
		if (ud == null) {
			return getMaxButtonsToDisplay();
		} else {
			int max = getMaxButtonsToDisplay();
			if (ud.canChargePersonal) {
				max--;
			}
			if (ud.canChargeSharedWithCode) {
				max--;
			}
			if (logger.isDebugEnabled()) {
				logger
						.debug("Short list can display up to: " + max
								+ " accounts.");
			}
			return max;
		}
	}

	/**
	 * Expects the logged-in user details to be set, because their flags are read without a null
	 * check; always returns true after showing the dialog.
	 */
	public boolean showAndStart() {
		final ClientGlobal global = ClientGlobal.getInstance();
		final ServerConnection.UserDetails ud = global.getLoggedInUserDetails();

		// Both columns start at this y; the right column resets to it when the left one fills.
		int columnTop = getTitleBarHeight() + (getBorderSpace() / 2);

		addTitleBar(ClientConfig
				.getString("AccountSelectionLongListDialog.select-account"));

		// On a release station that does not release everything at login, a back button returning
		// to the release station replaces the plain exit.
		if (getClientConfig().isDeviceFunctionReleaseStation()
				&& (!getClientConfig().isReleaseAllOnLogin())) {
			final Button backButton = newButton(ClientConfig.getString("back"));
			backButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					reportActivity("button: back");
					getController().displayReleaseStation();
				}
			});
			addExitButton(backButton);
		} else {
			addExitButton();
		}

		addFooterBar();

		int currentY = columnTop;

		// Counts every possible button without the slot cap; it only decides whether the
		// empty-list label is shown.
		final int optionCount = (ud.canChargePersonal ? 1 : 0)
				+ (ud.canChargeSharedWithCode ? 1 : 0) + _accounts.size();
		if (logger.isDebugEnabled()) {
			logger.debug("Options: " + optionCount);
		}

		// calculate each button width for 2 buttons across
		final int buttonWidth = (getWidth() - (2 * getBorderSpace()) - getSpace()) / 2;

		int buttonCount = 0;

		if (optionCount == 0) {
			final Label l = newLabel(ClientConfig
					.getString("AccountSelectionShortListDialog.no-accounts"));
			l.setBounds(getBorderSpace(), currentY, getWidth()
					- (getBorderSpace() * 2), LABEL_HEIGHT);
			add(l);
		} else {

			// Each extra button takes a left-column slot and bumps buttonCount, so the column
			// switch and the remaining account slots allow for it.
			if (ud.canChargePersonal) {
				// we have the personal account!
				final Button b = newButton(ClientConfig
						.getString("AccountSelectionLongListDialog.personal-account"));
				b.setBounds(getBorderSpace(), currentY, buttonWidth,
						getButtonHeight());
				b.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						reportActivity("button: personal");
						getController().selectedPersonalAccount();
					}
				});
				add(b);
				buttonCount++;
				currentY += getButtonHeight() + getSpace();
			}

			if (ud.canChargeSharedWithCode) {
				// shared account selection by code
				final Button b = newButton(ClientConfig
						.getString(ClientConfig.getInstance()
								.isDevicePanelSmall() ? "AccountSelectionLongListDialog.select-account-pin-short"
								: "AccountSelectionLongListDialog.select-account-pin"));
				b.setBounds(getBorderSpace(), currentY, buttonWidth,
						getButtonHeight());
				b.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						reportActivity("button: pin");
						// The listener never asks for a retry and ignores cancel, so a failed or
						// cancelled code leaves this dialog as it is.
						final AccountSelectionWithCodeHelper h = new AccountSelectionWithCodeHelper(
								AccountSelectionShortListDialog.this,
								new AccountSelectionWithCodeHelper.AccountSelectedListener() {
									public void accountSelected(
											ServerConnection.SharedAccount acct) {
										getController()
												.selectedSharedAccount(acct);
									}

									public boolean retryAccountSelection() {
										// will not be called
										return false;
									}

									public void cancelled() {
										// do nothing in this case
									}
								});
						h.startAccountSelectionWithCode();
					}
				});
				add(b);
				buttonCount++;
				currentY += getButtonHeight() + getSpace();
			}

			if (_accounts.size() > 0) {

				// if user has a default account then make this first in the
				// list!
				if (ud.defaultSharedAccount != null) {
					final String defaultId = ud.defaultSharedAccount.sharedAccountId;
					int defPos = -1;
					// Linear search by shared account id; defPos stays -1 when the default is
					// absent.
					for (int i = 0; i < _accounts.size(); i++) {
						final ServerConnection.SharedAccount acct = (ServerConnection.SharedAccount) _accounts
								.get(i);
						if (defaultId.equals(acct.sharedAccountId)) {
							defPos = i;
							break;
						}
					}
					// Moves only when found and not already first.
					if (defPos > 0) {
						final ServerConnection.SharedAccount tmp = (ServerConnection.SharedAccount) _accounts
								.remove(defPos);
						_accounts.add(0, tmp);
					}
				}

				int currentX = getBorderSpace();

				// Accounts beyond the remaining slots are not shown, e.g. 12 accounts with 10
				// slots and 2 extra buttons display the first 8.
				final int accountNum = Math.min(_accounts.size(),
						getMaxButtonsToDisplay() - buttonCount);

				for (int i = 0; i < accountNum; i++) {
					// Fires once when the left column is full, e.g. after 5 buttons with a 10-slot
					// limit, moving x one column right and y back to the top.
					if (buttonCount == (getMaxButtonsToDisplay() / 2)) {
						// switch to right column
						currentX += buttonWidth + getSpace();
						currentY = columnTop;
					}
					final ServerConnection.SharedAccount acct = (ServerConnection.SharedAccount) _accounts.get(i);
					final Button b = newButton(acct
							.getFullAccountNameWithDisabledIndicator());
					b.setBounds(currentX, currentY, buttonWidth,
							getButtonHeight());
					b.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							reportActivity("button: account");
							// Disabled accounts are still listed, but pressing one shows a message
							// instead of selecting it.
							if (!acct.enabled) {
								final MessageDialog md = new MessageDialog(
										AccountSelectionShortListDialog.this);
								md
										.showMessage(
												ClientConfig
														.getString("AccountSelectionShortListDialog.account-disabled"),
												ClientConfig
														.getString("AccountSelectionShortListDialog.account-disabled-msg"));
							} else {
								getController().selectedSharedAccount(acct);
							}
						}
					});
					add(b);
					buttonCount++;
					currentY += getButtonHeight() + getSpace();
				}
			}

		}

		// Shown only after all components are added and placed.
		show();

		return true;
	}

}
