package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.Controller;

import java.util.Hashtable;

import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Dialog used when asking for the user to enter their ID and PIN.
 */
public class AuthIDAndPinDialog extends BaseDialog
{
	/** Logger  */
	private static final Logger logger = Logger.getLogger(AuthIDAndPinDialog.class);

	private TextField _idField;
	private TextField _pinField;
	private boolean _pinRequired;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * 			the parent
	 */
	public AuthIDAndPinDialog(Window parent)
	{
		super(parent, false);

		int w = getWidth();

		final ClientConfig config = getClientConfig();

		ActionListener loginActionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Any failure during login, including Errors, is turned into a controller restart
				// with the exception message appended, so the panel is never left half logged in.
				try
				{
					logonPressed();
				}
				catch (Throwable t)
				{
					getController().restartDueToError(
						ClientConfig.getString("AuthIDAndPinDialog.error-while-login") + " " + t.getMessage(), t);
				}
			}
		};

		// set up the title bar login button
		Button titleBarLoginButton = BaseDialog.newButton(ClientConfig.getString("login"));
		titleBarLoginButton.addActionListener(loginActionListener);

		// install hard key listener for login
		addHardKeyEnterListener(loginActionListener);

		// add a title bar.
		addTitleBar(ClientConfig.getString("AuthIDAndPinDialog.enter-id"));

		// add the footer bar
		addFooterBar();

		// add an exit button
		addExitButton(titleBarLoginButton);
		setExitButtonText(ClientConfig.getString("AuthIDAndPinDialog.cancel"));

		_pinRequired = (config.isAuthIDPinRequired());

		// y position (incremental)
		int y = getTitleBarHeight() + getBorderSpace();

		// the ID field
		_idField = new TextField(this, ClientConfig.getString("AuthIDAndPinDialog.id"), config.isAuthMaskID());
		_idField.layout(this, getBorderSpace(), y, w - getBorderSpace() * 2, getButtonHeight());
		_idField.acceptInputFromHardKeys();
		y += getButtonHeight() + getSpace();

		// the PIN field
		_pinField = new TextField(this, ClientConfig.getString("AuthIDAndPinDialog.pin"), true);
		// The PIN field is hidden rather than omitted, and y still advances past it, so the login
		// button sits in the same place whether or not a PIN is required.
		if (!_pinRequired)
		{
			_pinField.setVisible(false);
		}
		_pinField.layout(this, getBorderSpace(), y, w - getBorderSpace() * 2, getButtonHeight());
		y += getButtonHeight() + getSpace();

		// install hard key listener for reset
		addHardKeyResetListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				_idField.setText("");
				_pinField.setText("");
			}
		});

		// log in button
		Button loginButton = BaseDialog.newButton(ClientConfig.getString("login"));
		loginButton.setShape(BaseDialog.BUTTON_SHAPE_GREEN);
		// The login button is 200 wide, right-aligned within the border, and placed one row below
		// the PIN field.
		loginButton.setBounds(w - 200 - getBorderSpace(), y, 200, getButtonHeight());
		loginButton.addActionListener(loginActionListener);
		add(loginButton);
	}

	/**
	 * Handle the logon button.
	 */
	protected void logonPressed()
	{
		reportActivity("button: logon");

		// get the ID and PIN fields
		String idNo = StringUtils.trimToEmpty(_idField.getText());
		// Only the ID is trimmed; the PIN is passed exactly as typed, so surrounding spaces count.
		String pin = _pinField.getText();

		authenticateWithIDAndPIN(this, idNo, pin);
	}
	
	/**
	 * Authenticate with the ID and PIN.
	 * 
	 * @param parent The parent dialog.
	 * @param idNo The ID number.
	 * @param pin The PIN.
	 */
	public static void authenticateWithIDAndPIN(BaseDialog parent, String idNo, String pin) {
		// A blank ID stops here with a prompt and no server call is made.
		if (StringUtils.isBlank(idNo))
		{
			// you need an id
			MessageDialog md = new MessageDialog(parent);
			md.showMessage(
				ClientConfig.getString("FirstStartConfigDialog.info-required"), 
				ClientConfig.getString("AuthIDAndPinDialog.id-required"));
			return;
		}

		// authenticate this user with the id no
		if (logger.isDebugEnabled())
		{
			logger.debug("Attempting login with ID: " + idNo + " PIN: (masked)");
		}

		Controller controller = parent.getController();
		ServerConnection conn = controller.getConnection();
		Hashtable ht = conn.authenticateUserWithID(idNo, pin);

		// get the status
		String status = (String) ht.get("status");
		Integer autoReleasedJobsValue = (Integer) ht.get("autoReleasedJobs");
		// A missing autoReleasedJobs entry counts as zero jobs.
		int autoReleasedJobs = (autoReleasedJobsValue == null) ? 0 : autoReleasedJobsValue.intValue();

		logger.debug("logonPressed + " + autoReleasedJobs + " autoReleasedJobs");

		if ("SUCCESS".equals(status))
		{
			// log them in now
			String authUser = (String) (ht.get("userName"));			
			Controller c = Controller.getInstance();
			
			// An ID login has no password to pass on, so an empty string is given.
			c.userAuthenticated(authUser, "", autoReleasedJobs);
		}
		else
		{
			String msg = null;

			if ("ACCESS_DENIED".equals(status))
			{
				msg = ClientConfig.getString("CardReaderController.access-denied");
			}
			else if ("FAILED".equals(status))
			{
				msg = ClientConfig.getString("CardReaderController.bad-authentication");
			}
			else if ("PIN_REQUIRED".equals(status))
			{
				msg = ClientConfig.getString("AuthIDAndPinDialog.pin-required");
			}
			else if ("NEW_PIN_REQUIRED".equals(status))
			{
				logger.debug("ID authentication: new pin required");

				// A new PIN must be set first, so control moves to the PIN association dialog and
				// no failure message is shown.
				PinAssociationDialog pad = new PinAssociationDialog(controller.getRootFrame(), idNo, true);
				controller.showAndStartDialogAndCloseOtherWindows(pad);
				return;
			}
			else
			{
				// Any other status, including a missing one, shows the server's own message, or a
				// generic one if that is blank.
				msg = (String) (ht.get("statusMessage"));

				if (StringUtils.isBlank(msg))
				{
					msg = ClientConfig.getString("CardReaderController.unknown-login-error");
				}
			}

			// give the user the message
			MessageDialog md = new MessageDialog(parent);
			md.showMessage(
				ClientConfig.getString("AuthIDAndPinDialog.login-failed"), 
				ClientConfig.getString("AuthIDAndPinDialog.login-unable") + "\n\n" + msg);
		}
	}

	/**
	 * Show the dialog and update the device status.
	 * 
	 * @return
	 * 			true
	 */
	public boolean showAndStart()
	{
		logger.debug("Showing the ID/PIN authentication dialog");

		show();

		getController().updateDeviceStatusSafe(false, false, "Awaiting user login.");

		// Always reports that the dialog was shown.
		return true;
	}
}
