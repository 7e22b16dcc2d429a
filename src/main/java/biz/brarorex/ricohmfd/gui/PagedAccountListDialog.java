package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Account picker dialog.  The user can optionally enter a search before the dialog is
 * displayed.
 */
public class PagedAccountListDialog extends PagedDialog {
	
    static final Logger logger = Logger.getLogger(PagedAccountListDialog.class);
    
	/**
	 * The number of accounts to page on each screen 
	 */
	private final static int ACCOUNTS_PER_PAGE = 5;
	
	/**
	 * The max number of accounts to retrieve from the server.
	 */
	private final static int MAX_ACCOUNTS_TO_RETRIEVE = 250;
	
	/**
	 * The value the user enters in the search box on the previous dialog or null.
	 */
	private String _accountNameSearch;
	
	/**
	 * The accounts read from the server
	 */
	private List _accounts;
		
	/**
	 * The start index of the current page of items
	 */
	private int _startItemIndex;
	
	/** Array of buttons on the screen */
	private Button [] _accountButtons;
	

	public PagedAccountListDialog(Window parent) {
		super(parent);
	}

	public PagedAccountListDialog(Window parent, String nameSearch) {
		this(parent);
		_accountNameSearch = nameSearch;
	}

	/**
	 * Synchronized so the loader thread cannot enter its synchronized block in loadAccounts until
	 * this method returns. By then _accountButtons and the paging controls exist, and loadAccounts
	 * dereferences both.
	 */
	public synchronized boolean showAndStart() {
		// Starts empty so the first display below hides every account button and shows one page.
		// loadAccounts replaces the list when the server replies.
		_accounts = new ArrayList();
		final Thread t = new Thread(new Runnable() {
			public void run() {
				loadAccounts();
			}
		});
		// A daemon thread does not keep the JVM alive if the server call is still blocked.
		t.setDaemon(true);
		t.start();
		
		Button backButton = newButton(ClientConfig.getString("back"));
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reportActivity("button: back");
				RicohUtils.closeAndCleanupWindow(PagedAccountListDialog.this);
			}
		});
		
		addTitleBar(ClientConfig.getString("PagedAccountListDialog.select-account"));
		addExitButton(backButton);
		addFooterBar();
		addPagingControls();

		final int currentY = getTitleBarHeight() + getSpace();
		// Leaves the right-hand column free for the paging controls from PagedDialog.
		final int acctBtnWidth = getWidth() - getBorderSpace() - PAGING_CONTROL_WIDTH;
		// Splits the height below the title bar into ACCOUNTS_PER_PAGE rows, less spacing.
		// FOOTER_HEIGHT is the same bottom margin PagedDialog keeps below its down button.
		final int btnHeight = (getHeight() - currentY - FOOTER_HEIGHT) / ACCOUNTS_PER_PAGE - getSpace();
		int currentYThis = currentY; 

		_accountButtons = new Button[ACCOUNTS_PER_PAGE];
		for (int i = 0; i < _accountButtons.length; i++) {
			// Need to final the loop variable otherwise its value cannot be used in the listener
			final int buttonNo = i;
			
			_accountButtons[i] = newButton("");
			_accountButtons[i].setBounds(getBorderSpace(), currentYThis, acctBtnWidth, btnHeight);
			_accountButtons[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					accountButtonSelected(buttonNo);
				}
			});
			add(_accountButtons[i]);
			currentYThis += _accountButtons[i].getHeight() + getSpace();
		}
		
		// Initial empty-list display. loadAccounts repeats these three calls once the accounts
		// arrive.
		setItemCount(_accounts.size());
		setItemsPerPage(_accountButtons.length);
		displayPage(0);
		show();
		
		return true;
	}

	/**
	 * Loads the accounts from the server and stores them in the member variable.
	 */
	private void loadAccounts() {
		ServerConnection.UserDetails ud = ClientGlobal.getInstance().getLoggedInUserDetails();
		
		List accounts;
		
		if (StringUtils.isNotBlank(_accountNameSearch)) {
			
			if (logger.isDebugEnabled()) {
				logger.debug("Performing account search: " + _accountNameSearch);
			}
			
			// Asks for one more than the cap. The list is trimmed to MAX_ACCOUNTS_TO_RETRIEVE
			// below, so at most 250 accounts, or 50 pages of 5, are shown.
			accounts = getConnection().searchUserSharedAccounts(ud.userName, false, _accountNameSearch, false, 0, MAX_ACCOUNTS_TO_RETRIEVE + 1);
			// With no accounts, OK on the message closes this dialog. Returning here leaves
			// _accounts as the empty list, so no account buttons are ever shown.
			if (accounts.size() == 0) {
				MessageDialog md = new MessageDialog(getOwner(), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						reportActivity("button: no-acct-ok");
						RicohUtils.closeAndCleanupWindow(PagedAccountListDialog.this);
					}
				});
				md.showMessage(
						ClientConfig.getString("PagedAccountListDialog.no-account-title"), 
						ClientConfig.getString("PagedAccountListDialog.no-account-match")
						);
				return;
			}
			
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Display all accounts");
			}
			
			accounts = getConnection().getUserSharedAccounts(ud.userName, false, 0, MAX_ACCOUNTS_TO_RETRIEVE + 1);
			if (accounts.size() == 0) {
				MessageDialog md = new MessageDialog(getOwner(), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						reportActivity("button: no-acct-ok");
						RicohUtils.closeAndCleanupWindow(PagedAccountListDialog.this);
					}
				});
				md.showMessage(
						ClientConfig.getString("PagedAccountListDialog.no-account-title"), 
						ClientConfig.getString("PagedAccountListDialog.no-account-available")
						);
				return;
			}
		}
	
		
		
		if (accounts.size() > MAX_ACCOUNTS_TO_RETRIEVE) {
			// Trim to max value
			accounts = accounts.subList(0, MAX_ACCOUNTS_TO_RETRIEVE);
		}
		
		// Now setup the buttons ready for display
		synchronized(this) {
			_accounts = accounts;
			setItemCount(_accounts.size());
			setItemsPerPage(_accountButtons.length);
			displayPage(0);
		}
	}
	
	
	/**
	 * Called when an account button is selected.  Shows a message if the
	 * account is disabled, otherwise passes the selected account to the
	 * main controller.
	 * 
	 * @param i The index of the button pressed, from 0 to ACCOUNTS_PER_PAGE - 1
	 */
	protected synchronized void accountButtonSelected(int i) {
		// Maps the button back to the list. On the second page (_startItemIndex 5), button 3
		// selects account 8.
		ServerConnection.SharedAccount acct = (ServerConnection.SharedAccount) _accounts.get(_startItemIndex + i);
		
		if (logger.isDebugEnabled()) {
			logger.debug("Selected button: " + i + " " + acct.getFullAccountName());
		}
		
		// Disabled accounts stay in the list, marked by the disabled indicator, but cannot be
		// chosen.
		if (!acct.enabled) {
			MessageDialog md = new MessageDialog(this);
			md.showMessage(
					ClientConfig.getString("PagedAccountListDialog.account-disabled-title"),
					ClientConfig.getString("PagedAccountListDialog.account-disabled-body"));
			return;
		}
		
		getController().selectedSharedAccount(acct);
	}
	
	
	/**
	 * Re-draws the page to show whichever account names are on the current page.
	 * Only the labels/visibility are changed rather than removing/adding these
	 * to the screen.
	 * 
	 * @param page The current page number, starting at 0 for the first page
	 * @param startItemIndex The start item index in the collection
	 * @param endItemIndex The end item index in the collection
	 */
	public synchronized void redrawPage(int page, int startItemIndex, int endItemIndex) {
		
		// Stored so accountButtonSelected can turn a button number into a list index.
		_startItemIndex = startItemIndex;
		
		for (int i = 0; i < _accountButtons.length; i++) {
			Button b = _accountButtons[i];
			
			final int acctIndex = startItemIndex + i;
			
			// endItemIndex is inclusive. With 12 accounts the third page has start 10 and end 11,
			// so buttons 2 to 4 are hidden. An empty list gives end -1 and hides all buttons.
			if (acctIndex <= endItemIndex) {
				// Data exists in the list for this button
				b.setVisible(true);
				String acctName = ((ServerConnection.SharedAccount) _accounts.get(acctIndex)).getFullAccountNameWithDisabledIndicator();
				// rightPad returns the name unchanged when it is already at least padWidth
				// characters long or padWidth is not positive.
				int padWidth = calcWidthInChars(b.getWidth()) - 10;
				b.setLabel(StringUtils.rightPad(acctName, padWidth));
			} else {
				b.setVisible(false);
			}
			
			b.repaint();
		}		
	}
}
