/*
 * Runs the panel application's lifecycle: initXlet loads settings, checks the SDK version, shows a
 * waiting label and then tries to set up a V4 device. If V4 setup fails, an error dialog offers
 * OK, which retries with a V2 device on a background thread. A successful setup either opens the
 * first-run ConfigDialog, which then starts the Controller, or starts the Controller at once.
 * Startup errors are shown in a single dialog and also reported to the server on a daemon thread.
 * Shared fields are guarded by the Client instance lock, and destroyXlet tears everything down:
 * error window, panel lock, controller, device, then logging.
 */
package biz.brarorex.ricohmfd;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.device.RicohDevice;
import biz.brarorex.ricohmfd.device.v2.RicohDeviceV2;
import biz.brarorex.ricohmfd.device.v4.RicohDeviceV4;
import biz.brarorex.ricohmfd.gui.ConfigDialog;
import biz.brarorex.ricohmfd.gui.MessageDialog;
import biz.brarorex.ricohmfd.utils.LogUtils;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import jp.co.velralio.dsdk.panel.Font;
import jp.co.velralio.dsdk.panel.Frame;
import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;
import jp.co.velralio.dsdk.xlet.Xlet;
import jp.co.velralio.dsdk.xlet.XletContext;
import jp.co.velralio.dsdk.xlet.XletStateChangeException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The implementation of the xlet
 */
public class Client implements Xlet
{
  //~ Static Attributes ||||||||||||||||||||||||||||||||||||||||||||||||||||||||

  private static Logger logger;

  //~ Instance Attributes |||||||||||||||||||||||||||||||||||||||||||||||||||||

  private Controller _controller;
  private Frame _rootFrame;
  private Label _rootFrameLabel;
  /**
   * Set by the V4 path, or by the V2 thread only after its onInitXlet succeeds; reset to null on
   * any setup failure.
   */
  private RicohDevice _device;
  /**
   * Holds the one startup error dialog currently shown; displayStartupError closes any earlier one
   * before replacing it.
   */
  private Window _startupErrorWindow = null;

  //~ Methods |||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

  /**
   *  Initializes the Xlet
   *
   *  @param ctx information about the context to the Xlet
   *
   *  @throws XletStateChangeException when there is a state error
   */
  public synchronized void initXlet(final XletContext ctx) throws
    XletStateChangeException
  {
    System.out.println("Initialising PaperCut Client.  DSDK version: " +
      System.getProperty("dsdk.dsdk.version"));
    // Logging is set up before the static logger is fetched, so every other method's logging
    // depends on initXlet having run first.
    LogUtils.initLogging(true);
    logger = Logger.getLogger(Client.class);

    _rootFrame = RicohUtils.getRootFrame(ctx);

    // With no root frame nothing can be drawn, so initialisation stops here; _controller stays
    // null and pauseXlet/startXlet then do nothing.
    if (_rootFrame == null)
    {
      System.err.println(
        "Unable to get root frame.  Cannot build user interface.");
      logger.error("Unable to get root frame.  Cannot build user interface.");

      return;
    }

    ClientConfig config = ClientConfig.getInstance();

    config.determineDeviceIP();

    // Load the configuration which was saved via xlet configuration
    config.setXletContext(ctx);
    config.loadConfigFromXletContext(ctx);

    // Load any settings from system properties and local configuration files
    config.loadConfigFromSystemProperties();
    config.loadConfigFromFiles();

    // Verify the Ricoh SDK version is within the supported range
    if (!verifySDKVersion())
    {
      return;
    }

    // The full system property dump is only written in the emulator with debug logging on.
    if (logger.isDebugEnabled() && RicohUtils.runningInEmulator())
    {
      logger.debug("Screen size: " + _rootFrame.getWidth() + " X " +
        _rootFrame.getHeight());
      logger.debug("Config: " + config.toString());
    
      Properties p = System.getProperties();
    
      for (Iterator i = p.entrySet().iterator(); i.hasNext();)
      {
        Map.Entry e = (Map.Entry) i.next();
    
        logger.debug(e.getKey() + " = " + e.getValue());
      }
    }

    _rootFrameLabel = new Label(
        ClientConfig.getString("Client.wait-initializing"));
    _rootFrameLabel.setFont(Font.F16);
    // Leaves a 40 pixel margin on each side: on an 800 by 480 frame the label is 720 wide, 40
    // high, at x 40 and y 240.
    _rootFrameLabel.setBounds(40,
      ((_rootFrame.getHeight()) / 2),
      ((_rootFrame.getWidth()) - 80),
      40);
    _rootFrame.add(_rootFrameLabel);
    _rootFrame.repaint();

    setupRicohV4DeviceAndCompleteInitialisation(ctx);

    logger.debug("initXlet - end");
  }

  private synchronized void setupRicohV4DeviceAndCompleteInitialisation(
    final XletContext ctx)
  {
    logger.debug("Setting up Ricoh V4 device");

    try
    {
      // V4 setup and its completion run on the calling thread while initXlet still holds the
      // Client lock.
      _device = new RicohDeviceV4();
      _device.onInitXlet(ctx);
      
      completeInitialisationAfterDeviceSetup();
    }
    catch (Exception e)
    {
      _device = null;
      // The panel stays locked while the error dialog is up; destroyXlet is where it is unlocked.
      RicohUtils.lockPanel();

      String userMessage = e.getMessage();

      // A non-blank user message from the init exception is shown instead of the raw message; the
      // raw message is still passed on for the server report.
      if (e instanceof RicohDevice.RicohDeviceInitException)
      {
        RicohDevice.RicohDeviceInitException re =
          (RicohDevice.RicohDeviceInitException) e;
        if (StringUtils.isNotBlank(re.getUserMessage()))
        {
          userMessage = re.getUserMessage();
        }
      }

      displayStartupError(ClientConfig.getString("Client.device-config-problem"),
          userMessage, e.getMessage(),
        // If there is a problem with initialization, try using SNMP V2 device
        new ActionListener() 
      {
        public void actionPerformed(ActionEvent event)
        {
          setupRicohV2DeviceAndCompleteInitialisation(ctx);
        }
      });
    }
  }
  
  private synchronized void setupRicohV2DeviceAndCompleteInitialisation(
      final XletContext ctx)
  {
    logger.debug("Setting up Ricoh V2 device");
        
    // Init in another thread
    Thread t = new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          synchronized (Client.this)
          {
            _rootFrameLabel.setText(
                ClientConfig.getString("Client.testing-snmp"));
            _rootFrameLabel.repaint();
          }

          // The device is built in a local and published to _device only after onInitXlet returns,
          // so a half-initialised device is never visible.
          RicohDeviceV2 device = new RicohDeviceV2();
          device.onInitXlet(ctx);
          
          synchronized (Client.this)
          {
            _device = device;
          }
          
          // Runs on this thread without the Client lock; startController takes the lock itself.
          completeInitialisationAfterDeviceSetup();
        }
        catch (Exception e)
        {
          // Fail
          synchronized (Client.this) { _device = null; }
          
          // Problem occurred during initialization.
          String userMessage = e.getMessage();
          if (e instanceof RicohDevice.RicohDeviceInitException)
          {
            RicohDevice.RicohDeviceInitException re =
              (RicohDevice.RicohDeviceInitException) e;
            if (StringUtils.isNotBlank(re.getUserMessage()))
            {
              userMessage = re.getUserMessage();
            }
          }
          
          // Passing no listener gives a dialog without OK, so no further retry is offered after V2
          // fails.
          displayStartupError(
            ClientConfig.getString("Client.device-config-problem"),
            userMessage, e.getMessage(),
            // Fatal error - don't allow user to hit OK and try again
            null);
        }
      }
    });
    t.setDaemon(true);
    t.start();
  }

  private void completeInitialisationAfterDeviceSetup()
  {
    logger.debug("completing initialisation after device setup");
    
    _rootFrameLabel.setText("");
    _rootFrameLabel.repaint();

    ClientConfig config = ClientConfig.getInstance();

    // Determine if first run admin wizard needs to be run first before
    // starting anything else
    if (config.requiresFirstRunConfiguration())
    {
      // When first-run configuration is needed, the Controller is started only by the dialog's
      // action listener, not here.
      ConfigDialog cd = new ConfigDialog(_rootFrame,
        new ActionListener()
        {
          public void actionPerformed(final ActionEvent e) {
            startController();
          }
        },
        null);
  
      cd.showAndStart();
    }
    else
    {
      startController();
    }

    logger.debug("completed device setup");
  }

  private synchronized void startController()
  {
    // Builds the controller over whichever device setup succeeded, V4 or V2.
    _controller = Controller.construct(_rootFrame, _device);
    _controller.start();
  }

  /**
   * Returns true in the emulator without checking. Otherwise it compares the SDK version with the
   * minimum major.minor: against 4.10, 5.0 passes on major, 4.12 passes on minor and 4.9 fails.
   */
  private boolean verifySDKVersion() throws XletStateChangeException
  {
    // If using emulator then just treat as current version
    if (RicohUtils.runningInEmulator())
    {
      return true;
    }

    // This app needs 4.10+ device
    int minMajorVer = ClientInfo.MIN_VERSION_MAJOR;
    int minMinorVer = ClientInfo.MIN_VERSION_MINOR;
    int majorVer = 1;
    int minorVer = 0;
    
    // The returned array must hold at least two entries, major then minor.
    int [] sdkVersion = RicohUtils.getSDKVersion();
    
    majorVer = sdkVersion[0];
    minorVer = sdkVersion[1];

    if (majorVer > minMajorVer ||
       (majorVer == minMajorVer && minorVer >= minMinorVer))
    {
      return true;
    }

    // DSDK version is not OK!!!
    displayStartupError("Device Not Supported",
      "This application does not support DSDK versions earlier than " +
        minMajorVer + "." + minMinorVer + "." +
        "\n\nThis device supports DSDK version " +
        System.getProperty("dsdk.dsdk.version") + ".", null,
      null); // null action listener so that can't hit ok and retry

    return false;
  }
  
  private synchronized void displayStartupError(String title,
      String userMessage, String serverMessage,
      ActionListener actionListener)
  {
    // Only one startup error window is kept; an existing one is closed and cleaned up first.
    if (_startupErrorWindow != null)
    {
      // Clear an existing startup error window
      RicohUtils.closeAndCleanupWindow(_startupErrorWindow);
      _startupErrorWindow = null;
    }
    
    MessageDialog w = new MessageDialog(_rootFrame, actionListener);

    _startupErrorWindow = w;

    // Places the dialog at the root frame's position before it is shown.
    RicohUtils.setToSamePosition(_rootFrame, _startupErrorWindow);      

    // Without a listener there is nothing for OK to do, so the message is shown with no OK button.
    if (actionListener == null)
    {
      w.showMessageWithoutOKButton(title, userMessage);
    }
    else
    {
      w.showMessage(title, userMessage);
    }
    
    // The server gets the detailed message when it is non-blank, and the user-facing text
    // otherwise.
    tryReportErrorToServer(StringUtils.isBlank(serverMessage) ?
        userMessage :
        serverMessage);
  }

  
  private void tryReportErrorToServer(final String errorMsgIn)
  {
    Thread t = new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          ClientConfig config = ClientConfig.getInstance();
          String errorMsg = "An error occurred initializing Ricoh device. ";
    
          if (StringUtils.isNotBlank(config.getDeviceUniqueName()))
          {
            errorMsg += "Name: " + config.getDeviceUniqueName() + ". ";
          }
    
          if (StringUtils.isNotBlank(config.getDeviceIP()) 
              && !"127.0.0.1".equals(config.getDeviceIP()))
          {
            errorMsg += "IP: " + config.getDeviceIP() + ". ";
          }
          
          if (StringUtils.isNotBlank(config.getDeviceSerialNo()))
          {
            errorMsg += "Serial No: " + config.getDeviceSerialNo() + ". ";
          }

          errorMsg += errorMsgIn;
          logger.debug("Try logging error to server: " + errorMsg);
          
          ServerConnection c = new ServerConnection(
              config.getServerHostname(), config.getServerPort());

          try
          {
            c.writeApplicationLog("ERROR", errorMsg);
          }
          finally
          {
            // The connection is closed even when writing the log entry throws.
            c.close();
          }
        }
        catch (Exception e)
        {
          // do nothing
        }
      }
    }, "server-error-reporter");
    t.setDaemon(true);
    t.start();
  }

  /**
   *  Notifies the Xlet that it is about to destroyed
   *
   *  @param unconditional true if can't recover from this
   *
   *  @throws XletStateChangeException when there is a state error
   */
  public synchronized void destroyXlet(boolean unconditional)
    throws XletStateChangeException
  {
    logger.debug("destroyXlet: " + unconditional);

    if (_startupErrorWindow != null)
    {
      RicohUtils.closeAndCleanupWindow(_startupErrorWindow);
    }

    // Undoes the lockPanel call made when V4 setup fails.
    RicohUtils.unlockPanel();

    if (_controller != null)
    {
      try
      {
        _controller.shutdown();
        // The field is cleared only when shutdown succeeds; on error it is logged and the device
        // is still torn down below.
        _controller = null;
      }
      catch (Throwable e)
      {
        logger.error("Error shutting down client controller: " +
          e.getMessage(), e);
      }
    }

    if (_device != null)
    {
      _device.onDestroyXlet();
      _device = null;
    }
    
    // Pauses three seconds, while holding the Client lock, before logging is closed.
    try { Thread.sleep(3000); } catch (InterruptedException e1) { }
    
    logger.debug("Close logging");

    try
    {
      LogUtils.closeLogging();
    }
    catch (Throwable e)
    {
      System.out.println("Error closing logging: " + e.getMessage());
    }

    // Logging is closed by this point, so no logger calls follow; completion goes to standard
    // output.
    _rootFrame = null;
    
    System.out.println("Completed destroyXlet - " + new Date());
  }

  /**
   *  This is called when the Xlet is paused.
   */
  public synchronized void pauseXlet()
  {
    logger.debug("pauseXlet");
    // _controller is null until startController runs, so pausing before then, or after a failed
    // setup, does nothing.
    if (_controller != null)
    {
      _controller.pauseXlet();
    }
  }

  /**
   *  Start/continue the Xlet.
   *
   *  @throws XletStateChangeException when there is a state error
   */
  public synchronized void startXlet() throws XletStateChangeException
  {
    logger.debug("startXlet");
    if (_controller != null)
    {
      _controller.startXlet();
    }
  }
}
