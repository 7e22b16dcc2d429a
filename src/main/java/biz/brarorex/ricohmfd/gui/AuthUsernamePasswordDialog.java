package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.controller.Controller;

import java.util.Hashtable;

import jp.co.velralio.dsdk.panel.Window;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Dialog for asking the user for their user name/password.
 */
public class AuthUsernamePasswordDialog extends AbstractUsernamePasswordDialog
{
	/** Logger */
	private static final Logger logger = Logger.getLogger(AuthUsernamePasswordDialog.class);

	/**
	 * Basic constructor.
	 */
	public AuthUsernamePasswordDialog(Window parent)
	{
		super(parent);
	}

	/**
	 * Get the text to put into the title bar.
	 * @return
	 * 		The title bar text.
	 */
	String getTitleText()
	{
		return ClientConfig.getString("AuthUsernamePasswordDialog.enter-user-pwd");
	}

	/**
	 * Try and authenticate with the given username and password.
	 * @param username
	 * 		The username.
	 * @param password
	 * 		The password.
	 * @return
	 * 		The error message, or null on success.
	 */
	String logon(String username, String password)
	{
		return authenticateWithUsernameAndPassword(this, username, password);
	}
	
	/**
	 * This dialog was cancelled.
	 */
	void cancel()
	{
		getController().userRequestedExit();	
	}

	/**
	 * Authenticate using a username and password.
	 * 
	 * @param parent 	The parent dialog.
	 * @param username 	The username.
	 * @param password 	The password.
	 * @return 			The error message or null.
	 */
	public static String authenticateWithUsernameAndPassword(BaseDialog parent, String username, String password)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Attempting login as user: " + username + " Password: (masked)");
		}

		// just authenticate 
		ServerConnection conn = parent.getController().getConnection();
		Hashtable ht = conn.authenticateUserWithPassword(username, password);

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
			
			// Unlike the ID path, the typed password is handed on with the authenticated user.
			c.userAuthenticated(authUser, password, autoReleasedJobs);
			// Null is the success signal; callers treat any non-null result as the error text to
			// show.
			return null;
		}
		
		String msg = null;

		if ("ACCESS_DENIED".equals(status))
		{
			msg = ClientConfig.getString("CardReaderController.access-denied");
		}
		else if ("FAILED".equals(status))
		{
			msg = ClientConfig.getString("CardReaderController.bad-authentication");
		}
		else
		{
			// Any status other than the three handled, including a missing one, uses the server's
			// statusMessage, or a generic message if that is blank.
			msg = (String) (ht.get("statusMessage"));
			if (StringUtils.isBlank(msg))
			{
				msg = ClientConfig.getString("CardReaderController.unknown-login-error");
			}
		}
		
		// No dialog is shown here; displaying the message is left to the caller.
		return msg;
	}
}
