package biz.brarorex.ricohmfd;

import biz.brarorex.extdevice.client.ToStringBuilder;
import biz.brarorex.ricohmfd.snmp.RicohSNMPReader;
import biz.brarorex.ricohmfd.utils.IOUtils;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import jp.co.velralio.dsdk.panel.Color;
import jp.co.velralio.dsdk.panel.PanelMode;
import jp.co.velralio.dsdk.system.SystemInfo;
import jp.co.velralio.dsdk.xlet.XletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Configuration for client, server connection details etc.
 * 
 */
public class ClientConfig {

	private static final Logger LOG = Logger.getLogger(ClientConfig.class);
	
	private XletContext _xletContext;
	
	private String _serverHostname       = "";
	private int    _serverPort           = 9193;
	
	private String _appServerDisplayName = "";
	private String _appServerVersion     = "";
	private String _appVersion           = "";
	private Color  _headerFontColor      = Color.WHITE;

	private boolean _deviceFunctionCopier;
	private boolean _deviceFunctionScanner;
	private boolean _deviceFunctionFax;
	private boolean _deviceFunctionReleaseStation;
	private boolean _releaseAnyMode = false;
	private boolean _releaseAllOnLogin = false;
	
	private Set _allowedAuthModes;
	private String _autoLoginUsername;
	private boolean _authMaskID = false;
	private boolean _authIDPinRequired = false;
	private boolean _authCardPinRequired = false;
	
	private String _adminUsername                = "";
	private String _adminPassword                = "";
	private boolean _disabledByAdmin = false;
	private String _customWelcomeText      = "";
	private String _copierEnabledText      = "";
	private String _configLastUpdatedStr = "";

	private String _deviceIP = "127.0.0.1";
	private String _deviceSerialNo = "";
	private String _devicePanelSize = "";
	private boolean _devicePanelColor = true;
	private boolean _deviceSupportsColorCopying = false;
	private String _xletProductID = "";
	
	private String _limitReferencePaperSize = "A4";
	private boolean _limitReferenceDuplex = false;
	private int _sessionPageLimit = Integer.MAX_VALUE;
	private String _sessionPageLimitText = "";
	
	private String _paperSizeSmall = "A4";
	private String _paperSizeLarge = "A3";
	
	private boolean _enableGlobalScanSSO = true;
	private String _globalScanSSODomain = "";
	private String _globalScanSSOHomeDirTemplate = "";
	
	private String _otherAppButton1Label = "";
	private String _otherAppButton1ProductId = "";
	private String _otherAppButton2Label = "";
	private String _otherAppButton2ProductId = "";
	
	private final ArrayList _permissionProductIds = new ArrayList();
	
	private boolean _scanToMe = false;
    private String _scanToMeButtonLabel = "";	
	
    private boolean _showCost = true;
    private boolean _cardReaderAllowSleep = false;
    private boolean _showAccountConfirmation = true;
    private int _accountConfirmationAutoSwitchMillis;
    
    
    private DecimalFormat _balanceFormat = new DecimalFormat();
    
	private RicohSNMPReader.RicohMIBConfig _mibConfig = new RicohSNMPReader.RicohMIBConfig();
	private boolean _mibConfiguredDynamically = false;

	private String _homeDirectory = "";
	private String _installDirectory = "";
	private long _inactivityTimeMillis = 60000L;
	
	/** Properties file to load. */
	private static final String RUNTIME_CONFIG_FILE = "runtime-config.properties";
	/** Version of the runtime configuration file. */
	private final int CURRENT_RUNTIME_CONFIG_VERSION = 1;
	
	private String _deviceUniqueName = "";
	private Locale _localeOverride;

	private static ClientConfig _instance;
	
	private ClientConfig() {
	}
	public static synchronized ClientConfig getInstance() {
		if (_instance == null) _instance = new ClientConfig();
		return _instance;
	}
	
	/**
	 * Load basic config from Xlet Context such as install dir and Dalp application arguments.
	 * @param ctx XletContext.
	 */
	public synchronized void loadConfigFromXletContext(XletContext ctx) {
		
		_homeDirectory = (String)ctx.getXletProperty("jp.co.velralio.dsdk.xlet.home");
		_xletProductID = (String)ctx.getXletProperty("jp.co.velralio.dsdk.xlet.productID");
		_installDirectory = (String)ctx.getXletProperty("jp.co.velralio.dsdk.xlet.installedPath");
		try {
			_installDirectory = new File(_installDirectory).getCanonicalPath(); 
		} catch (IOException e) {
			LOG.error("Unable to canonicalize install directory. " + e.getMessage(), e);	
		}
		
		// set device serial no.
		SystemInfo info = new SystemInfo();
		_deviceSerialNo = StringUtils.trimToEmpty(info.getProperty("dsdk.machine.serialcode"));
		
		String[] args = (String[])ctx.getXletProperty("jp.co.velralio.dsdk.xlet.args");
		if (args != null && args.length > 0) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Application arguments: " + StringUtils.join(args, ", "));
			}
			for (int i = 0; i < args.length; i++) {
				String arg = StringUtils.trimToEmpty(args[i]);
				int equalsIndex = arg.indexOf('=');
				if (equalsIndex >= 0) {
					String name = StringUtils.trimToEmpty(arg.substring(0, equalsIndex)).toLowerCase();
					String value = StringUtils.trimToEmpty(arg.substring(equalsIndex+1));
					if (name.equals("version")) {
						_appVersion = value;
					} else if (name.equals("server-name") && value.length() > 0) {
						_serverHostname = value;
						LOG.info("Using server name DALP argument: " + value);
					}
				}
			}
		}
		
	}
	
	public synchronized void loadConfigFromSystemProperties() {
		
		_devicePanelSize = StringUtils.trimToEmpty(System.getProperty("dsdk.panel.size"));
		if (StringUtils.isBlank(_devicePanelSize)) {
			_devicePanelSize = PanelMode.getPanelMode();
			if (StringUtils.isBlank(_devicePanelSize)) {
				_devicePanelSize = "WVGA";
			}
		}
		
		String s = StringUtils.trimToEmpty(System.getProperty("dsdk.panel.colormode")).toUpperCase();
		_devicePanelColor = s.indexOf("COLOR") >= 0;
		
		s = StringUtils.trimToEmpty(System.getProperty("dsdk.panel.colormode")).toUpperCase();
		_deviceSupportsColorCopying = s.equals("FC") || s.equals("TC");
		
	}
	
	public synchronized void loadConfigFromFiles() {	
		loadConfigFromFile();
		loadRuntimeConfigFromFile();
	}
	
	private void loadConfigFromFile() {
		File connectionFile = new File(_installDirectory, "config.properties");
		Properties p = loadConfigFile(connectionFile); 
		
		String s = p.getProperty("server-name");
		if (StringUtils.isNotBlank(s)) setServerHostname(s);
		s = p.getProperty("server-port");
		if (StringUtils.isNotBlank(s)) {
			try {
				int port = Integer.parseInt(s);
				setServerPort(port);	
			} catch (NumberFormatException nfe) {
				LOG.error("server-port invalid format: " + s + " Using port: " + _serverPort);
			}
		}
		if (RicohUtils.runningInEmulator() && StringUtils.isBlank(_serverHostname)) {
			LOG.debug("Running in emulator and no connection details provided, connecting to localhost.");
			_serverHostname = "127.0.0.1";
		}
		
		Color c = parseColorProperty(p, "header-font-color");
		if (c != null) _headerFontColor = c;
		
		s = StringUtils.trimToNull(p.getProperty("device-name"));
		if (StringUtils.isNotBlank(s)) setDeviceUniqueName(s);
		
		s = StringUtils.trimToNull(p.getProperty("admin-username"));
		if (StringUtils.isNotBlank(s)) setAdminUsername(s);
		s = StringUtils.trimToNull(p.getProperty("admin-password"));
		if (StringUtils.isNotBlank(s)) setAdminPassword(s);
        
	}
	
    private Color parseColorProperty(Properties p, String propName) {
        final String propVal = StringUtils.trimToEmpty(p.getProperty(propName));
        Color c = null;
        if (StringUtils.isNotBlank(propVal)) {
            try {
                c = Color.decode(propVal);
            } catch (Exception e) {
                LOG.error("Unable to parse '" + propName + "' color: " + propVal);
            }
        }
        return c;
    }
	
	private void loadRuntimeConfigFromFile() {
		int runtimeConfigVersion = -1;
		File confFile = new File(_homeDirectory, RUNTIME_CONFIG_FILE);
		Properties p = loadConfigFile(confFile); 
		
		String v = p.getProperty("config-version");
		if (StringUtils.isBlank(v)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("No valid runtime config file. Requires configuration.");
			}
			runtimeConfigVersion = -1;
			return;
		}
		int ver;
		try {ver = Integer.parseInt(v);} 
		catch (NumberFormatException nfe) {return;}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Loading runtime config version: " + ver);
		}

		final String s = p.getProperty("server-name");
		if (StringUtils.isNotBlank(s)) setServerHostname(s);
		final String portStr = p.getProperty("server-port");
		if (StringUtils.isNotBlank(portStr)) {
			try {
				final int port = Integer.parseInt(portStr);
				setServerPort(port);	
			} catch (NumberFormatException nfe) {
				LOG.error("server-port invalid format: " + portStr + " Using port: " + _serverPort);
			}
		}
		_deviceUniqueName = StringUtils.trimToEmpty(p.getProperty("unique-name"));
		if (StringUtils.isBlank(_deviceUniqueName)) {
			LOG.error("Runtime config file doesn't contain a valid unique name.");
		}

		final String adminUsername = StringUtils.trimToNull(p.getProperty("admin-username"));
		if (StringUtils.isNotBlank(adminUsername)) setAdminUsername(adminUsername);
		final String adminPassword = StringUtils.trimToNull(p.getProperty("admin-password"));
		if (StringUtils.isNotBlank(adminPassword)) setAdminPassword(adminPassword);

	}

	public void saveRuntimeConfigFile() throws IOException {
		File confFile = new File(_homeDirectory, RUNTIME_CONFIG_FILE);
		final Properties p = new Properties();
		p.setProperty("config-version", String.valueOf(CURRENT_RUNTIME_CONFIG_VERSION));
		p.setProperty("unique-name", StringUtils.trimToEmpty(_deviceUniqueName));
		p.setProperty("server-name", StringUtils.trimToEmpty(_serverHostname));    
		p.setProperty("server-port", String.valueOf(_serverPort));
		p.setProperty("admin-username", StringUtils.trimToEmpty(_adminUsername));
		p.setProperty("admin-password", StringUtils.defaultString(_adminPassword));
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(confFile);
			p.store(fos, "Device configuration.  Do not edit.");
		} catch (IOException e) {
			LOG.error("Error saving runtime configuration file. " + e.getMessage(), e);
			throw e;
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}
	
	public boolean requiresFirstRunConfiguration() {
		return StringUtils.isBlank(_serverHostname) || StringUtils.isBlank(_deviceUniqueName);
	}
	
	
	public synchronized void determineDeviceIP() {
		// Get the IP address from the platform, use "ricoh" when running in emulator.
		if (RicohUtils.runningInEmulator()) {
			getInstance().setDeviceIP("ricoh");
		} else {
			final String oldIP = getDeviceIP();
			try {
				// Set the device IP address.
				final String ip = InetAddress.getLocalHost().getHostAddress();
				if (!StringUtils.equals(ip, oldIP)) {
					setDeviceIP(ip);
					if (LOG.isDebugEnabled()) {
						LOG.debug("Device IP address: " + ip);
					}
				}
			} catch (UnknownHostException e) {
				if (StringUtils.isNotBlank(oldIP)) {
					LOG.error("Unable to retrieve device IP address. Using previous IP. "+e.getMessage(), e);	
				} else {
					LOG.error("Unable to retrieve device IP address, using 127.0.0.1: " + e.getMessage(), e);
					setDeviceIP("127.0.0.1");	
				}
			}
		}		
	}
	
	/**
	 * Determine SNMP MIB configuration if config hasn't already been retrieved.
	 */
	public synchronized void determineSNMPConfigurationIfRequired() {
		synchronized (this) {
			if (_mibConfiguredDynamically) {
				LOG.debug("MIB config already configured, no need to reconfigure.");
				return;
			}	
		}
		
		// Retrieve SNMP config information from device over the network.
		
		RicohSNMPReader snmpReader = null;
		try {
			
			snmpReader = new RicohSNMPReader(getDeviceIP());
			final RicohSNMPReader.RicohMIBConfig mibConfig = snmpReader.determineMIBConfig();

			// Got new MIB config, store it, switch mib configure flag.
			synchronized (this) {
				_mibConfig = mibConfig;
				_mibConfiguredDynamically = true;
			}
			
		} catch (Throwable e) {
			LOG.error("Error determinine MIB config info dynamically. " + e.getMessage(), e);	
		} finally {
			if (snmpReader != null) snmpReader.close();
		}
		
	}	
	
	private Properties loadConfigFile(File f) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Loading config file: " + f);
		}
		Properties p = new Properties();
		if (f.exists() && f.isFile()) {
			// read in the configuration file
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(f);
				p.load(fin);			
			} catch (IOException ioe) {
				LOG.error("Error opening config file: " + f + " " + ioe.getMessage(), ioe);
			} finally {
				IOUtils.closeQuietly(fin);
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Config file " + f + " does not exist.");
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Config from file: " + p);
		}
		return p;
	}
	
	public synchronized String formatBalance(double d) {
		try {
			return _balanceFormat.format(d);
		} catch (Exception e) {
			return String.valueOf(d);
		}
	}
	
	private static DecimalFormat buildDecimalFormat(String currencySymbol, char decimalSymbol, int decimals) {
		final String decimalFormat;
		if (decimals <= 0) {
			decimalFormat = "";
		} else {
			decimalFormat = "." + StringUtils.rightPad("", decimals, '0');
		}
		final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		final String currencyFormat;
		if (StringUtils.isBlank(currencySymbol)) {
			currencyFormat = "";
		} else {
			currencyFormat = "\u00a4"; // pattern currency sign
			symbols.setCurrencySymbol(currencySymbol);
			symbols.setMonetaryDecimalSeparator(decimalSymbol);
		}
		final String formatStr = currencyFormat+"#,##0"+decimalFormat;
		symbols.setCurrencySymbol(currencySymbol);
		symbols.setGroupingSeparator(decimalSymbol == ',' ? '.' : ',');
		symbols.setDecimalSeparator(decimalSymbol);
		symbols.setMonetaryDecimalSeparator(decimalSymbol);
		return new DecimalFormat(formatStr, symbols);
	}
	
	
	// Getters and setters ////////////////////////////////////////////////////
	
	public XletContext getXletContext() {
		return _xletContext;
	}
	public void setXletContext(XletContext ctx) {
		_xletContext = ctx;
	}
	public final synchronized String getServerHostname() {
		return _serverHostname;
	}
	
	public final synchronized void setServerHostname(String serverName) {
		_serverHostname = StringUtils.trimToEmpty(serverName);
	}
	
	public final synchronized int getServerPort() {
		return _serverPort;
	}
	public final synchronized void setServerPort(int serverPort) {
		_serverPort = serverPort;
	}
	
	public final synchronized boolean isDeviceFunctionCopier() {
		return _deviceFunctionCopier;
	}
	public final synchronized void setDeviceFunctionCopier(boolean deviceFunctionCopier) {
		_deviceFunctionCopier = deviceFunctionCopier;
	}
	
    public final synchronized boolean isDeviceFunctionScanner() {
        return _deviceFunctionScanner;
    }
    public void setDeviceFunctionScanner(boolean deviceFunctionScanner) {
        _deviceFunctionScanner = deviceFunctionScanner;
    }
    public final synchronized boolean isDeviceFunctionFax() {
        return _deviceFunctionFax;
    }
    public void setDeviceFunctionFax(boolean deviceFunctionFax) {
        _deviceFunctionFax = deviceFunctionFax;
    }
    
	public final synchronized boolean isDeviceFunctionReleaseStation() {
		return _deviceFunctionReleaseStation;
	}
	public final synchronized void setDeviceFunctionReleaseStation(boolean deviceFunctionReleaseStation) {
		_deviceFunctionReleaseStation = deviceFunctionReleaseStation;
	}
	public final synchronized boolean isDeviceFunctionBothCopyAndReleaseStation() {
		return _deviceFunctionCopier && _deviceFunctionReleaseStation;
	}

	public final synchronized Set getAllowedAuthModes() {
		return _allowedAuthModes;
	}
	public final synchronized void setAllowedAuthModes(Set allowedAuthModes) {
		_allowedAuthModes = allowedAuthModes;
	}
	
	public synchronized boolean isAuthMaskID() {
		return _authMaskID;
	}
	public synchronized void setAuthMaskID(boolean authMaskID) {
		_authMaskID = authMaskID;
	}
	
	public final synchronized String getAdminUsername() {
		return _adminUsername;
	}
	public final synchronized void setAdminUsername(String adminUsername) {
		_adminUsername = StringUtils.trimToEmpty(adminUsername);
	}

	public final synchronized String getAdminPassword() {
		return _adminPassword;
	}
	public final synchronized void setAdminPassword(String adminPassword) {
		_adminPassword = adminPassword;
	}

	public final synchronized String getAutoLoginUsername() {
		return _autoLoginUsername;
	}
	public final synchronized void setAutoLoginUsername(String autoLoginUsername) {
		_autoLoginUsername = autoLoginUsername;
	}

    public final synchronized boolean isDisabledByAdmin() {
		return _disabledByAdmin;
	}
	public final synchronized void setDisabledByAdmin(boolean disabledByAdmin) {
		_disabledByAdmin = disabledByAdmin;
	}

	public final synchronized String getConfigLastUpdatedStr() {
		return _configLastUpdatedStr;
	}
	// Don't accept 0 dates.
	public final synchronized void setConfigLastUpdatedStr(String configLastUpdatedStr) {
		if ("0".equals(configLastUpdatedStr)) return;
		_configLastUpdatedStr = configLastUpdatedStr;
	}

	public final synchronized String getDeviceIP() {
		return _deviceIP;
	}
	public final synchronized void setDeviceIP(String deviceIP) {
		_deviceIP = deviceIP;
	}
	public final synchronized String getHomeDirectory() {
		return _homeDirectory;
	}
	public final synchronized String getDeviceSerialNo() {
		return _deviceSerialNo;
	}
	public final synchronized String getInstallDirectory() {
		return _installDirectory;
	}
	public final synchronized String getDevicePanelSize() {
		return _devicePanelSize;
	}
	public final synchronized boolean isDevicePanelSmall() {
		return _devicePanelSize.equals("uWVGA");
	}
	public final synchronized boolean isDevicePanelColor() {
		return _devicePanelColor;
	}
	public final synchronized boolean isDeviceSupportsColorCopying() {
		return _deviceSupportsColorCopying;
	}
	
	public synchronized String toString() {
		return new ToStringBuilder("ClientConfig")
		.append("server-hostname",       _serverHostname)
		.append("server-port",           _serverPort)
		.append("locale-override",		 _localeOverride)
		.append("device-name",           _deviceUniqueName)
		.append("app-server-name",       _appServerDisplayName)
		.append("app-server-version",    _appServerVersion)
		.append("xlet-product-id",		 _xletProductID)
		.append("function-copier",       _deviceFunctionCopier)
		.append("function-release",      _deviceFunctionReleaseStation)
        .append("release-any-mode",      _releaseAnyMode)
        .append("release-all-on-login",  _releaseAllOnLogin)
		.append("auth-modes",            _allowedAuthModes)
		.append("auto-login-name",       _autoLoginUsername)
		.append("auth-mask-id",			 _authMaskID)
		.append("id-pin-required",       _authIDPinRequired)
		.append("card-pin-required",     _authCardPinRequired)
        .append("disabled-by-admin",     _disabledByAdmin)
		.append("admin-username",        _adminUsername)
		.append("admin-password",        StringUtils.isEmpty(_adminPassword) ? "" : "******")
		.append("conf-last-updated",     _configLastUpdatedStr)
		.append("device-ip",             _deviceIP)
		.append("inactivity-timeout",    _inactivityTimeMillis)
		.append("mib-config",            _mibConfig)
		.append("home-dir",              _homeDirectory)
		.append("inst-dir",              _installDirectory)
		.append("device-serial-no",      _deviceSerialNo)
		.append("device-panel-size",     _devicePanelSize)
		.append("device-panel-color",    _devicePanelColor)
		.append("device-supports-color-copying",    _deviceSupportsColorCopying)
		
		.append("limit-reference-paper-size", _limitReferencePaperSize)
		.append("limit-reference-duplex", _limitReferenceDuplex)
		.append("session-page-limit", _sessionPageLimit)
		.append("session-page-limit-message",  _sessionPageLimitText)
		
		.append("paper-size-small",     _paperSizeSmall)
		.append("paper-size-large",     _paperSizeLarge)
		
		.append("global-scan-nx-sso-enable",			_enableGlobalScanSSO)
		.append("global-scan-nx-sso-domain",			_globalScanSSODomain)
		.append("global-scan-nx-sso-homedir",			_globalScanSSOHomeDirTemplate)
		
		.append("other-app-btn1-label",					_otherAppButton1Label)
		.append("other-app-btn1-product-id",					_otherAppButton1ProductId)
		.append("other-app-btn2-label",					_otherAppButton2Label)
		.append("other-app-btn2-product-id",					_otherAppButton2ProductId)
		.append("permission-product-ids", _permissionProductIds)
		
        .append("scan-to-me-enabled",                  _scanToMe)
        .append("scan-to-me-label",                    _scanToMeButtonLabel)
        
        .append("show-account-confirmation",			_showAccountConfirmation)
        .append("account-confirmation-auto-switch-seconds",			_accountConfirmationAutoSwitchMillis)

		.toString();
	}
	
	public final synchronized boolean isAuthIDPinRequired() {
		return _authIDPinRequired;
	}
	public final synchronized void setAuthIDPinRequired(boolean authIDPinRequired) {
		_authIDPinRequired = authIDPinRequired;
	}
	public boolean isAuthCardPinRequired() {
		return _authCardPinRequired;
	}
	public void setAuthCardPinRequired(boolean authCardPinRequired) {
		_authCardPinRequired = authCardPinRequired;
	}
	public final synchronized long getInactivityTimeMillis() {
		return _inactivityTimeMillis;
	}
	public final synchronized void setInactivityTimeMillis(long inactivityTimeMillis) {
		_inactivityTimeMillis = inactivityTimeMillis;
	}
	
	public final synchronized RicohSNMPReader.RicohMIBConfig getMibConfig() {
		return _mibConfig;
	}
	public final synchronized void setMibConfig(RicohSNMPReader.RicohMIBConfig mibConfig) {
		_mibConfig = mibConfig;
	}
	public final synchronized void setLocaleOverride(Locale localeOverride) {
		_localeOverride = localeOverride;
		LOG.debug("Trans locale: " + _localeOverride);
	}

	public final synchronized void setCreditFormattingSettings(String currencySymbol, char decimalSymbol, int balanceDecimals) {
		try {
			_balanceFormat = buildDecimalFormat(currencySymbol, decimalSymbol, balanceDecimals);
		} catch (Exception e) {
			LOG.error("Error setting up number formatting. " + e.getMessage(), e);
		}
	}
	
	public final synchronized String getAppServerDisplayName() {
		return _appServerDisplayName;
	}
	public final synchronized void setAppServerDisplayName(String appServerName) {
		_appServerDisplayName = appServerName;
	}
	public final synchronized String getAppServerVersion() {
		return _appServerVersion;
	}
	public final synchronized void setAppServerVersion(String appServerVersion) {
		_appServerVersion = appServerVersion;
	}
	
	public final synchronized String getAppVersion() {
		return _appVersion;
	}
	public final synchronized String getDeviceUniqueName() {
		return _deviceUniqueName;
	}
	public final synchronized void setDeviceUniqueName(String deviceUniqueName) {
		_deviceUniqueName = StringUtils.trimToEmpty(deviceUniqueName); 
	}
	
	
	public final synchronized String getCustomWelcomeText() {
		return _customWelcomeText;
	}
	public final synchronized void setCustomWelcomeText(String messageWelcome) {
		_customWelcomeText = messageWelcome;
	}
	
	public final synchronized String getCopierEnabledText() {
		return _copierEnabledText;
	}
	public final synchronized void setCopierEnabledText(String messageEnableCopier) {
		_copierEnabledText = messageEnableCopier;
	}
	
	public String getLimitReferencePaperSize() {
		return _limitReferencePaperSize;
	}
	public void setLimitReferencePaperSize(String limitReferencePaperSize) {
		_limitReferencePaperSize = limitReferencePaperSize;
	}
	
	public boolean isLimitReferenceDuplex() {
		return _limitReferenceDuplex;
	}
	public void setLimitReferenceDuplex(boolean limitReferenceDuplex) {
		_limitReferenceDuplex = limitReferenceDuplex;
	}

	public int getSessionPageLimit() {
		return _sessionPageLimit;
	}
	public void setSessionPageLimit(int limit) {
		_sessionPageLimit = limit;
	}
	
	public String getCustomSessionPageLimitText() {
		return _sessionPageLimitText;
	}
	public void setCustomSessionPageLimitText(String text) {
		_sessionPageLimitText = text;
	}
	
	public Color getHeaderFontColor() {
		return _headerFontColor;
	}
	
	public String getPaperSizeSmall() {
		return _paperSizeSmall;
	}
	public void setPaperSizeSmall(String paperSizeSmall) {
		_paperSizeSmall = paperSizeSmall;
	}
	
	public String getPaperSizeLarge() {
		return _paperSizeLarge;
	}
	public void setPaperSizeLarge(String paperSizeLarge) {
		_paperSizeLarge = paperSizeLarge;
	}
	
	public Collection getSupportedPaperSizes() {
		final Set l = new HashSet();
		l.add(getPaperSizeLarge());
		l.add(getPaperSizeSmall());
		l.add(getLimitReferencePaperSize());
		return l;
	}
	
	public synchronized String getXletProductID() {
		return _xletProductID;
	}
	public synchronized void setXletProductID(String xletProductID) {
		_xletProductID = xletProductID;
	}
	
	public synchronized boolean isReleaseAnyMode() {
		return _releaseAnyMode;
	}
	public synchronized void setReleaseAnyMode(boolean releaseAnyMode) {
		_releaseAnyMode = releaseAnyMode;
	}
	public synchronized boolean isReleaseAllOnLogin() {
		return _releaseAllOnLogin;
	}
	public synchronized void setReleaseAllOnLogin(boolean releaseAllOnLogin) {
		_releaseAllOnLogin = releaseAllOnLogin;
	}
	
	public synchronized boolean isEnableGlobalScanSSO() {
		return _enableGlobalScanSSO;
	}
	public synchronized void setEnableGlobalScanSSO(boolean enableGlobalScanSSO) {
		_enableGlobalScanSSO = enableGlobalScanSSO;
	}
	
	public synchronized String getGlobalScanSSODomain() {
		return _globalScanSSODomain;
	}
	public synchronized void setGlobalScanSSODomain(String globalScanSSODomain) {
		_globalScanSSODomain = globalScanSSODomain;
	}
	
	public synchronized String getGlobalScanSSOHomeDirTemplate() {
		return _globalScanSSOHomeDirTemplate;
	}
	public synchronized void setGlobalScanSSOHomeDirTemplate(String globalScanSSOHomeDirTemplate) {
		_globalScanSSOHomeDirTemplate = globalScanSSOHomeDirTemplate;
	}
	
	public synchronized String getOtherAppButton1Label() {
		return _otherAppButton1Label;
	}
	public synchronized void setOtherAppButton1Label(String otherAppButton1Label) {
		_otherAppButton1Label = otherAppButton1Label;
	}
	
	public synchronized String getOtherAppButton1ProductId() {
		return _otherAppButton1ProductId;
	}
	public synchronized void setOtherAppButton1ProductId(String otherAppButton1ProductId) {
		_otherAppButton1ProductId = otherAppButton1ProductId;
	}
	
	public synchronized String getOtherAppButton2Label() {
		return _otherAppButton2Label;
	}
	public synchronized void setOtherAppButton2Label(String otherAppButton2Label) {
		_otherAppButton2Label = otherAppButton2Label;
	}
	
	public synchronized String getOtherAppButton2ProductId() {
		return _otherAppButton2ProductId;
	}	
	public synchronized void setOtherAppButton2ProductId(String otherAppButton2ProductId) {
		_otherAppButton2ProductId = otherAppButton2ProductId;
	}
	
	public ArrayList getPermissionProductIds() {
		return _permissionProductIds;
	}
	
	public synchronized boolean isScanToMe() {
		return _scanToMe;
	}
	
	public synchronized void setScanToMe(boolean scanToMe) {
		this._scanToMe = scanToMe;
	}
	
	public synchronized String getScanToMeButtonLabel() {
		return _scanToMeButtonLabel;
	}
	
	public synchronized void setScanToMeButtonLabel(String scanToMeButtonLabel) {
		_scanToMeButtonLabel = scanToMeButtonLabel;
	}
	
    public void setShowCost(boolean showCost) {
        this._showCost = showCost;
    }
    
    public boolean isShowCost() {
        return _showCost;
    }
    
    public void setCardReaderAllowSleep(boolean cardReaderAllowSleep) {
        this._cardReaderAllowSleep = cardReaderAllowSleep;
    }
    
    public boolean isCardReaderAllowSleep() {
        return _cardReaderAllowSleep;
    }
    
    public void setShowAccountConfirmation(boolean show) {
        _showAccountConfirmation = show;
    }
    
    public boolean isShowAccountConfirmation() {
        return _showAccountConfirmation;
    }
    
    public synchronized int getAccountConfirmationAutoSwitchMillis() {
        return _accountConfirmationAutoSwitchMillis;
    }
    
    public synchronized void setAccountConfirmationAutoSwitchMillis(int accountConfirmationAutoSwitchMillis) {
        _accountConfirmationAutoSwitchMillis = accountConfirmationAutoSwitchMillis;
    }
	
	private String getLocalizedString(String key, Object[] args) {
		return Messages.getStringBase(_localeOverride != null ? _localeOverride: Locale.getDefault(), key, args);
	}
	
	
	/**
	 * Shorthand for getting a message.
	 * @param key Resource key of message.
	 * @return String with value of message.
	 */
	public static String getString(String key) {
		return getInstance().getLocalizedString(key, null);
	}

	/**
	 * Shorthand for getting a message.
	 * @param key Resource key of message.
	 * @return String with value of message.
	 * @param arg1 Argument to place into message.
	 */
	public static String getString(String key, Object arg1) {
		Object[] args = new Object[1];
		args[0] = arg1;
		return getInstance().getLocalizedString(key, args);
	}

	/**
	 * Shorthand for getting a message.
	 * @return String with value of message.
	 * @param key Resource key of message.
	 * @param arg1 Argument to place into message.
	 * @param arg2 Argument to place into message.
	 */
	public static String getString(String key, Object arg1, Object arg2) {
		Object[] args = new Object[2];
		args[0] = arg1;
		args[1] = arg2;
		return getInstance().getLocalizedString(key, args);
	}

}
