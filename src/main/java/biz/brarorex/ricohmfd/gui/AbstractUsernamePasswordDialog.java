package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Displays a dialog which has a username and password field and
 * a 'login' button.
 *
 */
abstract class AbstractUsernamePasswordDialog extends BaseDialog {
	private static final Logger logger = Logger.getLogger (AbstractUsernamePasswordDialog.class);

	// member vars
	private TextField _userNameField;
	private TextField _passwordField;
	private Button _logonButton;
	private boolean _logonInProgress;

	public AbstractUsernamePasswordDialog (Window parent) {
		super (parent, false);
		
		final int width = getWidth();

		// Shared by the Enter hard key and the login button, so both go through logonPressed. Any
		// Throwable restarts the controller; a null message is appended as "null".
		ActionListener loginListener = new ActionListener () {
			public void actionPerformed (ActionEvent event) {
				try {
					logonPressed ();
				}
				catch (Throwable e) {
					getController ().restartDueToError (ClientConfig.getString ("AuthUsernamePasswordDialog.error-processing-login") + " " + e.getMessage (), e);
				}
			}
		};
		
		// pressing the Enter hard key logs in
		addHardKeyEnterListener (loginListener); 
		
		this.addTitleBar (getTitleText ());
		this.addFooterBar ();
		this.addExitButton (new ActionListener() {

			public void actionPerformed (ActionEvent e) {
				cancel();
			}
			
		}, null);
		setExitButtonText (ClientConfig.getString("AuthIDAndPinDialog.cancel"));

		// --- main login area (middle) ---
		int currentY = getTitleBarHeight () + getBorderSpace ();

		this._userNameField = new TextField (this, ClientConfig.getString ("AuthUsernamePasswordDialog.user"), false);
		this._userNameField.layout (this, getBorderSpace (), currentY, width - (getBorderSpace () * 2), getButtonHeight ());
		// Only the username field takes hard-key input; the password field does not.
		this._userNameField.acceptInputFromHardKeys ();
		// Each row moves down by button height plus spacing, so the login button lands below the
		// password field.
		currentY += getButtonHeight () + getSpace ();

		this._passwordField = new TextField (this, ClientConfig.getString ("AuthUsernamePasswordDialog.pwd"), true);
		this._passwordField.layout (this, getBorderSpace (), currentY, width - (getBorderSpace () * 2), getButtonHeight ());
		currentY += getButtonHeight () + getSpace ();

		// The reset hard key clears both fields.
		addHardKeyResetListener(new ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	        	_userNameField.setText("");
	        	_passwordField.setText("");
	        }
	    });

		if (RicohUtils.runningInEmulator ()) {
			this._userNameField.setText("testuser");
		}
		
		// --- button area ---
		this._logonButton = BaseDialog.newButton (ClientConfig.getString ("login"));
		// Right-aligned, 200 wide: with width 640 and border 10, x is 640 - 200 - 10 = 430.
		this._logonButton.setBounds (width - 200 - getBorderSpace (), currentY, 200, getButtonHeight ());
		this._logonButton.setShape (BUTTON_SHAPE_GREEN);
		
		this._logonButton.addActionListener (loginListener);
		this.add (this._logonButton);
	}	

	void logonPressed () {
		// A press while a login is running only logs a warning. The flag is set by logonInProgress
		// and cleared only by cancelLogonInProgress.
		if (this._logonInProgress) {
			logger.warn ("logon pressed but logon already in progress");
		}
		else {
			reportActivity ("button: login");
			
			// collect the username/password
	        String userName = StringUtils.trimToEmpty (this._userNameField.getText ());
	        String password = this._passwordField.getText ();
	
	        // A blank username shows a message and never reaches logon.
	        if (StringUtils.isBlank (userName)) {
	            MessageDialog md = new MessageDialog (this);
	            md.showMessage (ClientConfig.getString ("FirstStartConfigDialog.info-required"),
	                    ClientConfig.getString ("AuthUsernamePasswordDialog.user-required"));
	            return;
	        }
	        
	        String logonResult = logon (userName, password);
	        // Null means success and shows nothing; any other text is shown under the failure
	        // message.
	        if (logonResult != null) {
	        	MessageDialog md = new MessageDialog (this);
	    		md.showMessage (ClientConfig.getString ("AuthIDAndPinDialog.login-failed"), ClientConfig.getString ("AuthIDAndPinDialog.login-unable") + "\n\n" + logonResult);
	        }
		}
	}

	/**
	 * Subclass should implement this to attempt login with credentials.
	 * Returns null if logging in was ok, or a message to display to the user
	 * if it's not.
	 */
	
	abstract String logon (String userName, String pwd);
	
	/**
	 * Subclass should be notified that Cancel button on the login screen was
	 * pressed.
	 */
	abstract void cancel();
	
	/**
	 * Subclass should supply a title for this dialog. 
	 */
	abstract String getTitleText ();

	public boolean showAndStart () {
		logger.debug ("Showing the username/password authentication dialog");
		show();
		// update the device to say we are awaiting instruction
		getController ().updateDeviceStatusSafe (false, false, "Awaiting user login.");
		return true;
	}
	
	/**
	 * Called by the subclass when it starts processing a login attempt.
	 */
	protected void logonInProgress () {
		// Set before the button changes, so a press arriving meanwhile is already rejected.
		this._logonInProgress = true; 
		// update the button to show that login is in progress
		logger.debug ("setting label to 'authenticating'");
		this._logonButton.setLabel (ClientConfig.getString ("authenticating"));
		this._logonButton.setEnabled (false);
		this._logonButton.repaint();
	}

	/**
	 * Called by the subclass when it terminates quickly a login attempt.
	 * e.g. when it fails or is cancelled
	 */
	protected void cancelLogonInProgress () {
		this._logonInProgress = false;
		this._logonButton.setLabel (ClientConfig.getString ("login"));
		this._logonButton.setEnabled (true);
		this._logonButton.repaint();
	}
}
