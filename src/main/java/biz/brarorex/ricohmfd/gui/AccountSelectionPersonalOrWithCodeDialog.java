/*
 * Lets a logged-in user choose between charging personally and picking a shared account by
 * entering a code. showAndStart checks the user's details before showing anything. If personal
 * charging is not allowed, it tells the controller to go straight to code-only selection and
 * returns false, so the dialog is never laid out or shown. Otherwise it builds a title, an exit or
 * back button and the two choice buttons, then shows the dialog and returns true.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.controller.Controller;

import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

/**
 * When a user logs in, they have not yet selected a charge method. This dialog
 * just shows them they can choose between a personal charge or a shared account
 * charge where they must enter a valid code.
 *
 */
public class AccountSelectionPersonalOrWithCodeDialog extends BaseDialog {
	private static final Logger logger = Logger.getLogger (AccountSelectionPersonalOrWithCodeDialog.class);

	public AccountSelectionPersonalOrWithCodeDialog (Window parent) {
		super (parent, false);
	}

	public boolean showAndStart () {
		ClientGlobal global = ClientGlobal.getInstance();
		ServerConnection.UserDetails ud = global.getLoggedInUserDetails();
		
		// A single choice would be pointless, so the code-only path is taken and false signals
		// that this dialog was not shown.
		if (!ud.canChargePersonal) {
			logger.debug ("Can't charge to personal, go straight to code entry.");
			getController().selectAccountUsingCodeOnlySelectionOption ();
			return false;
		}
		
		layout ();	
		show ();
		
		return true;
	}
	
	private void layout () {
		logger.debug("Selecting between personal account and select account with code");
		
		addTitleBar (ClientConfig.getString ("AccountSelectionPersonalOrWithCodeDialog.select-account"));
		// Same rule as the long-list dialog: back to the release station only when the device
		// releases jobs one by one rather than all on login.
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

		// main panel area below titlebar
		int currentY = getTitleBarHeight () + getBorderSpace ();
		
		Button personalBtn = BaseDialog.newButton (ClientConfig.getString ("AccountSelectionLongListDialog.personal-account"));
		personalBtn.setBounds (getBorderSpace (), currentY, 300, getButtonHeight ());
		personalBtn.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				reportActivity ("button: personal");
				Controller.getInstance().selectedPersonalAccount();				
			}
		});
		// currentY moves on as soon as the bounds are set; the add that follows does not change
		// the position, so the code button lands one button height plus spacing lower.
		currentY += getButtonHeight () + getSpace ();
		add (personalBtn);
		
		Button codeBtn = BaseDialog.newButton (ClientConfig.getString ("AccountSelectionLongListDialog.select-account-pin"));
		codeBtn.setBounds (getBorderSpace (), currentY, 300, getButtonHeight ());
		codeBtn.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				reportActivity ("button: pin");
				
				// Code entry runs in the helper with this dialog as parent; a chosen account goes
				// to the controller, and a cancel leaves this dialog up with both choices still
				// available.
				AccountSelectionWithCodeHelper h = new AccountSelectionWithCodeHelper(AccountSelectionPersonalOrWithCodeDialog.this, new AccountSelectionWithCodeHelper.AccountSelectedListener() {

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
		
		add (codeBtn);
	}
}
