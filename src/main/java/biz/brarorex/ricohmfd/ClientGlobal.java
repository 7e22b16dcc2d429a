package biz.brarorex.ricohmfd;

import biz.brarorex.extdevice.client.ClientException;
import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.extdevice.client.ToStringBuilder;
import biz.brarorex.ricohmfd.utils.GlobalScanNX;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 *  Singleton for holding global client info.
 */
public class ClientGlobal
{
  //~ Static Attributes ||||||||||||||||||||||||||||||||||||||||||||||||||||||||

  /** logger */
  private static final Logger logger = Logger.getLogger(ClientGlobal.class);

  //~ Instance Attributes |||||||||||||||||||||||||||||||||||||||||||||||||||||

  private long _loggedInTime = -1;
  private String _loggedInPassword = "";
  private boolean _loggedInToGlobalScanNX = false;
  private ServerConnection.UserDetails _loggedInUserDetails;
  private ServerConnection.SharedAccount _selectedSharedAccount;
  private int _autoReleasedJobs;

  //~ Static/Instance Initializers |||||||||||||||||||||||||||||||||||||||||||||

  private static ClientGlobal _instance;

  //~ Constructors |||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

  /**
   *  Private constructor
   */
  private ClientGlobal() { }

  //~ Methods |||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

  /**
   * Return a singleton instance of the global client information.
   * 
   * @return the singleton.
   */
  public static synchronized ClientGlobal getInstance() {
    // The instance is created lazily; the static lock makes sure only one is ever created.
    if (_instance == null) {
      _instance = new ClientGlobal();
    }

    return _instance;
  }

  /**
   * Get the username of the current logged in user
   * @return the user name
   */
  public synchronized final String getLoggedInUserName()
  {
    ServerConnection.UserDetails ud = getLoggedInUserDetails();

    // Returns an empty string, never null, when nobody is logged in.
    return ud ==  null ? "" : ud.userName;
  }
  
  public synchronized final String getLoggedInPassword() {
    return _loggedInPassword;
  }

  /**
   * Call when the user has logged in.
   * 
   * @param userDetails the details of the logged in user
   * @param password the user's password
   */
  public final synchronized void loginUser(
    final ServerConnection.UserDetails userDetails,
    final String password)
  {
    // Rejected before any state changes, so a failed call leaves the previous login intact.
    if (userDetails == null)
    {
      throw new ClientException("User details is null");
    }

    _loggedInUserDetails = userDetails;
    // The password is held as plain text until logoutUser clears it.
    _loggedInPassword = password;
    _loggedInTime = System.currentTimeMillis();

    final String userName = userDetails.userName;
    final ClientConfig config = ClientConfig.getInstance();

    if (config.isEnableGlobalScanSSO())
    {
      // Log in to GlobalScan NX in the background
      Thread t = new Thread(new Runnable()
      {
        public void run()
        {
          synchronized (ClientGlobal.this)
          {
            _loggedInToGlobalScanNX = false;
          }

          try
          {
            if (!GlobalScanNX.isGlobalScanRunning())
            {
              // Not running - don't bother logging in
              return;
            }

            // Calculate dynamic home dir template
            String homeDir = "";
            
            if (StringUtils.isNotBlank(config.getGlobalScanSSOHomeDirTemplate()))
            {
              String template = config.getGlobalScanSSOHomeDirTemplate();
              logger.debug("Template: " + template);

              // Every %username% in the template is replaced, e.g. "\\srv\home\%username%" with
              // user alice gives "\\srv\home\alice". A blank template leaves homeDir empty.
              homeDir = StringUtils.replace(template,
                "%username%", userName);
              logger.debug("Homedir: " + homeDir);
            }
            
            // Any existing GlobalScan session is ended before logging in as the new user.
            GlobalScanNX.forceLogout();
            GlobalScanNX.login(
              userName, password, userDetails.emailAddress,
              config.getGlobalScanSSODomain(), homeDir);

            synchronized (ClientGlobal.this)
            {
              _loggedInToGlobalScanNX = true;
            }
          }
          catch (Throwable t)
          {
            logger.error("Failed to login to global scan NX. " + t.getMessage(),
                t);
          }
        }
      }, "gsnx-login-" + userName + "-" + System.currentTimeMillis());
      t.setDaemon(true);
      t.start();
    }
    else
    {
      logger.debug("Global Scan SSO disabled by config.");
    }
  }

  /**
   * @return true if user is logged in.
   */
  public final synchronized boolean isUserLoggedIn() {
    return _loggedInUserDetails != null;
  }

  /**
   * Clears the user to logged out state.
   */
  public synchronized void logoutUser() {
    ServerConnection.UserDetails ud = getLoggedInUserDetails();

    // Logging out when nobody is logged in does nothing.
    if (ud == null) {
      return;
    }

    if (logger.isDebugEnabled()) {
      // Integer division truncates, e.g. 125400 ms is logged as 125 secs.
      long millis = System.currentTimeMillis() - _loggedInTime;
      logger.debug("User: " + ud.userName + " logged out after "
          + (millis / 1000) + " secs.");
    }

    // The GlobalScan NX logout only runs if a login had set the flag; it runs in the background
    // and is not waited for.
    if (_loggedInToGlobalScanNX)
    {
      Thread t = new Thread(new Runnable()
      {
        public void run()
        {
          try
          {
            GlobalScanNX.forceLogout();
            synchronized (ClientGlobal.this)
            {
              _loggedInToGlobalScanNX = false;
            }
          }
          catch (Throwable t)
          {
            logger.error("Failed to login to global scan NX. " + t.getMessage(),
                t);
          }
        }
      }, "gsnx-logout-" + ud.userName + "-" + System.currentTimeMillis());
      t.setDaemon(true);
      t.start();
    }

    // Local state is cleared at once, whatever the outcome of the background logout, and this also
    // drops any selected shared account.
    _loggedInPassword = "";
    _loggedInUserDetails = null;
    _selectedSharedAccount = null;
    _loggedInTime = -1;
  }
  
  /**
   * @return the userDetails
   */
  public final synchronized ServerConnection.UserDetails getLoggedInUserDetails()
  {
    return _loggedInUserDetails;
  }

  /**
   * @return a <code>String</code> value
   */
  public String toString() {
    // Not synchronized, and the password is left out.
    return new ToStringBuilder("ClientGlobal").append("loggedInTime",
        _loggedInTime).append("loggedInUserDetails", _loggedInUserDetails)
        .append("selectedSharedAccount", _selectedSharedAccount).toString();
  }

  /**
   * @return the selectedSharedAccount
   */
  public final synchronized ServerConnection.SharedAccount getSelectedSharedAccount()
  {
    return _selectedSharedAccount;
  }

  /**
   * @param sharedAccount
   *          the selectedSharedAccount to set
   */
  public final synchronized void setSelectedSharedAccount(
      ServerConnection.SharedAccount sharedAccount) {
    this._selectedSharedAccount = sharedAccount;
  }

  /**
   * @return true if charging to shared account
   */
  public final synchronized boolean isChargingToSharedAccount()
  {
    // A null selection means charging to the personal account.
    return _selectedSharedAccount != null;
  }

  /**
   * @return the description
   */
  public final synchronized String getSelectedAccountDescription()
  {
    if (_selectedSharedAccount == null) {
      return ClientConfig.getString("ClientGlobal.personal-account");
    }

    return _selectedSharedAccount.getFullAccountName();
  }

  /**
   * @return the autoReleasedJobs
   */
  public synchronized int getAutoReleasedJobs() {
    return _autoReleasedJobs;
  }

  /**
   * @param autoReleasedJobs
   *          the autoReleasedJobs to set
   */
  public synchronized void setAutoReleasedJobs(int autoReleasedJobs) {
    this._autoReleasedJobs = autoReleasedJobs;
  }
}
