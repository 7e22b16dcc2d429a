/*
 * Builds a charge-account picker for the logged-in user, with one button per charging option that
 * user's details permit, stacked in a single column. layout reads UserDetails from ClientGlobal,
 * so a user must already be logged in when showAndStart runs. The buttons hand off to the
 * controller, to the code-entry helper, or to PagedAccountListDialog for a full list or a search
 * typed on the soft keyboard. The exit button becomes a back-to-release-station button only on a
 * release station that does not release everything on login.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

/**
 * This dialog lets the logged in user pick a charge account.
 *
 */
public class AccountSelectionLongListDialog extends BaseDialog {

	public AccountSelectionLongListDialog (Window parent) {
		super (parent);
	}

	public boolean showAndStart () {
		// Controls are created here rather than in the constructor, so each call to showAndStart
		// adds a fresh set.
		layout ();	
		show ();
		return true;
	}
	
	private void layout () {
		addTitleBar (ClientConfig.getString ("AccountSelectionLongListDialog.select-account"));
		// A back button only makes sense when the user came from the release station; otherwise
		// the plain exit button is used.
		if (getClientConfig ().isDeviceFunctionReleaseStation () && !getClientConfig ().isReleaseAllOnLogin ()) {
			Button backButton = newButton (ClientConfig.getString ("back"));
			backButton.addActionListener (new ActionListener () {
				public void actionPerformed (ActionEvent e) {
					reportActivity ("button: back");
					getController ().displayReleaseStation ();
					
				}
			});
			addExitButton (backButton); 
		}
		else {
			addExitButton ();
		}
		addFooterBar ();

		ClientGlobal global = ClientGlobal.getInstance();
		// ud is dereferenced below without a null check, so this depends on a logged-in user being
		// set.
		ServerConnection.UserDetails ud = global.getLoggedInUserDetails();

		// main panel area below titlebar
		int currentY = getTitleBarHeight () + (getBorderSpace () / 2);
		// Buttons appear in a fixed order: default account, personal, code entry, then search and
		// list. Each one present pushes currentY down by one button height plus spacing, e.g. with
		// height 40 and spacing 10 the second button sits 50 below the first.
		if (ud.defaultSharedAccount != null) {
			// Copied to a final local so the anonymous listener can capture the exact account
			// object to pass to the controller.
			final ServerConnection.SharedAccount acct = ud.defaultSharedAccount; 
			Button b = newButton (acct.getFullAccountNameWithDisabledIndicator ());
			b.setBounds (getBorderSpace (), currentY, 300, getButtonHeight ());
			b.addActionListener (new ActionListener () {
				public void actionPerformed (ActionEvent event) {
					reportActivity ("button: account");
					getController ().selectedSharedAccount (acct);
				}
			});
			add (b);
			currentY += getButtonHeight () + getSpace ();
		}
		if (ud.canChargePersonal) {
			Button b = newButton (ClientConfig.getString ("AccountSelectionLongListDialog.personal-account"));
			b.setBounds (getBorderSpace (), currentY, 300, getButtonHeight ());
			b.addActionListener (new ActionListener () {
				public void actionPerformed (ActionEvent event) {
					reportActivity ("button: personal");
					getController ().selectedPersonalAccount ();
				}
			});
			add (b);
			currentY += getButtonHeight () + getSpace ();
		}
		if (ud.canChargeSharedWithCode) {
			Button b = newButton (ClientConfig.getString ("AccountSelectionLongListDialog.select-account-pin"));
			b.setBounds (getBorderSpace (), currentY, 300, getButtonHeight ());
			b.addActionListener (new ActionListener () {
				public void actionPerformed (ActionEvent event) {
					reportActivity ("button: pin");
					// The helper is parented on this dialog; cancelling leaves this dialog
					// showing, and false is answered when the helper asks whether to retry.
					AccountSelectionWithCodeHelper h = new AccountSelectionWithCodeHelper(AccountSelectionLongListDialog.this, new AccountSelectionWithCodeHelper.AccountSelectedListener() {

						public void accountSelected(ServerConnection.SharedAccount acct) {
							getController().selectedSharedAccount(acct);
						}

						public void cancelled() {
							// noop
						}

						public boolean retryAccountSelection() {
							return false;
						}
						
						
					});
					h.startAccountSelectionWithCode();
				}
			});
			add (b);
			currentY += getButtonHeight () + getSpace ();
		}
		// One permission yields two buttons, a search and a full list, each laid out and spaced
		// like the others.
		if (ud.canChargeSharedFromList) {
			Button b = newButton (ClientConfig.getString ("AccountSelectionLongListDialog.search-accounts"));
			b.setBounds (getBorderSpace (), currentY, 300, getButtonHeight ());
			b.addActionListener (new ActionListener () {
				public void actionPerformed (ActionEvent event) {
					reportActivity ("button: search");
					displayAccountSearch ();
				}
			});
			add (b);
			currentY += getButtonHeight () + getSpace ();
			b = newButton (ClientConfig.getString ("AccountSelectionLongListDialog.list-accounts"));
			b.setBounds (getBorderSpace (), currentY, 300, getButtonHeight ());
			b.addActionListener (new ActionListener () {
				public void actionPerformed (ActionEvent event) {
					reportActivity ("button: list");
					displayAllAccounts ();
				}
			});
			add (b);
			currentY += getButtonHeight () + getSpace ();
		}			
	}

	protected void displayAllAccounts () {
		// The constructor without search text gives the unfiltered account list.
		PagedAccountListDialog al = new PagedAccountListDialog(this);
		al.showAndStart();
	}

	protected void displayAccountSearch () {
		try {
			RicohUtils.displaySoftKeyboard(this, ClientConfig.getString ("AccountSelectionLongListDialog.account-name-search"), "", 100, false,
					new RicohUtils.SoftKeyboardResultListener () {
				public void result (String value) {
					// A null result starts no search; any other string, including an empty one,
					// goes on as the search text.
					if (value != null) {
						doAccountSearch (value);
					}
				}
			});
		}
		catch (Throwable e) {
			// Any Throwable from opening the keyboard goes to the controller's error restart
			// rather than leaving the dialog in a half-open state.
			getController ().restartDueToError ("Unable to open soft keyboard for account code entry.", e);
		}
	}

	private void doAccountSearch (String searchText) {
		PagedAccountListDialog d = new PagedAccountListDialog (this, searchText);
		d.showAndStart ();
	}

}
