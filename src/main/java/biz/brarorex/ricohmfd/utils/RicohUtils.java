/*
 * Static helpers for an app running on a device control panel. They detect the runtime (emulator
 * flag, SDK version), switch screens through reflection, and apply machine-state locks that all
 * use one shared key, so every lock has a matching unlock under that key. They also walk, search
 * and close the window tree, play beeps, and open soft keyboards whose results can be voided by a
 * cancellation timestamp. Printer status is polled on a caller-supplied timer and shown in a
 * dialog footer.
 */
package biz.brarorex.ricohmfd.utils;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.gui.BaseDialog;
import biz.brarorex.ricohmfd.snmp.RicohSNMPReader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velralio.dsdk.panel.Buzzer;
import jp.co.velralio.dsdk.panel.Component;
import jp.co.velralio.dsdk.panel.Container;
import jp.co.velralio.dsdk.panel.Frame;
import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.Language;
import jp.co.velralio.dsdk.panel.PanelMode;
import jp.co.velralio.dsdk.panel.SoftKeyboard;
import jp.co.velralio.dsdk.panel.SoftKeyboardOpenException;
import jp.co.velralio.dsdk.panel.Text;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.KeyAdapter;
import jp.co.velralio.dsdk.panel.event.KeyEvent;
import jp.co.velralio.dsdk.system.LockMachineState;
import jp.co.velralio.dsdk.xlet.UnavailableContainerException;
import jp.co.velralio.dsdk.xlet.XletContext;
import jp.co.velralio.dsdk.xlet.XletStateChangeException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RicohUtils {

  final static Logger logger = Logger.getLogger(RicohUtils.class);
  /**
   * Shared lock-state singleton used by every lock and unlock method below; it is fetched once
   * when the class loads.
   */
  private static final LockMachineState _lockMachineState = LockMachineState
      .getInstance();
  /**
   * Time of the latest cancelActiveSoftKeyboards call, where 0 means none yet. It is written under
   * the class monitor by that static synchronized method and read under the same monitor by
   * keyboard listeners.
   */
  static long _softKeyboardCancelledTime = 0L;

  /**
   * Receives the keyboard's entered string each time a key event reaches the listener installed by
   * displaySoftKeyboard.
   */
  public interface SoftKeyboardResultListener {
    public void result(String result);
  }

  private static final boolean RUNNING_IN_EMULATOR;

  static
  {
    String osName = System.getProperty("os.name");
    // True only when os.name contains "windows" in any case and emulator.home is set and not
    // blank; it is computed once at class load.
    RUNNING_IN_EMULATOR = ((null != osName)
        && (osName.toLowerCase().indexOf("windows") >= 0) && (StringUtils
        .isNotBlank(System.getProperty("emulator.home"))));
  }
  
  public static boolean runningInEmulator() {
    return RUNNING_IN_EMULATOR;
  }

  /**
   * Returns {major, minor} parsed from dsdk.dsdk.version, defaulting to {1, 0}. For example,
   * "10.2" gives {10, 2} and "10" gives {10, 0}. A missing property throws inside the try and
   * keeps both defaults. "10.2.1" sets major to 10 but fails on "2.1", so minor stays 0.
   */
  public static int[] getSDKVersion() {
    String dsdkVer = System.getProperty("dsdk.dsdk.version");
    int majorVer = 1;
    int minorVer = 0;
    try {
      int dotIndex = dsdkVer.indexOf('.');
      if (dotIndex < 0) {
        majorVer = Integer.parseInt(dsdkVer);
      } else {
        majorVer = Integer.parseInt(dsdkVer.substring(0, dotIndex));
        minorVer = Integer.parseInt(dsdkVer.substring(dotIndex + 1, dsdkVer
            .length()));
      }
    } catch (Exception e) {
    }

    logger.debug("Detected SDK version: " + majorVer + "." + minorVer);
    return new int[] { majorVer, minorVer };
  }

  /**
   * Tries to switch to the copy screen. Uses reflection since the needed
   * framework classes may not be available.
   * 
   * @throws Exception
   */
  public static void switchToCopyScreen() throws Exception {
    try {
      ClientConfig config = ClientConfig.getInstance();
      logger.debug("attempting to switch to COPY screen");
      Class xletUtilsClass = Class.forName("jp.co.velralio.dsdk.util.app.XletUtils");
      Class appTypeClass = Class.forName("jp.co.velralio.dsdk.util.app.AppType");
      Method getShortcuts = xletUtilsClass.getMethod("getShortcuts", new Class[] { XletContext.class, appTypeClass });
      // Looks up the shortcuts registered for the COPY app type; the AppType constant is read as a
      // static field.
      List shortCuts = (List) getShortcuts.invoke(null, new Object[] { config.getXletContext(),
          appTypeClass.getField("COPY").get(null) });
      Class shortcutClass = Class.forName("jp.co.velralio.dsdk.util.app.Shortcut");
      Method switchDisplay = xletUtilsClass.getMethod("switchDisplay", new Class[] { XletContext.class, shortcutClass });
      // Switches to the first shortcut; an empty list throws IndexOutOfBoundsException, which the
      // generic catch only logs.
      switchDisplay.invoke(null, new Object[] { config.getXletContext(), shortCuts.get(0) });
    } catch (InvocationTargetException ex) {
      // Exceptions thrown inside the invoked framework methods are unwrapped and passed to the
      // caller. Lookup failures (missing class, method or field) fall to the next catch and are
      // only logged.
      throw (Exception) ex.getTargetException();
    } catch (Exception ex) {
      logger.debug("screen switch not possible -- pre v10 framework? ("
          + ex.getMessage() + ")");
    }
  }
  
  public static void bringToForeground() {
    try {
      ClientConfig config = ClientConfig.getInstance();
      logger.debug("attempting to bring app to foreground");
      Class xletUtilsClass = Class.forName("jp.co.velralio.dsdk.util.app.XletUtils");
      Class shortcutClass = Class.forName("jp.co.velralio.dsdk.util.app.Shortcut");
      // Builds a Shortcut for this app from its product ID using the String constructor. Unlike
      // switchToCopyScreen, every failure here, including one from the invoked method, is logged
      // and swallowed.
      Object appShortCut = shortcutClass.getConstructor(new Class[] { String.class }).newInstance(
          new Object[] { config.getXletProductID() });
      Method switchDisplay = xletUtilsClass.getMethod("switchDisplay", new Class[] { XletContext.class, shortcutClass });
      switchDisplay.invoke(null, new Object[] { config.getXletContext(), appShortCut });
    } catch (Exception ex) {
      logger.info("app to foreground not possible -- pre v10 framework? ("
          + ex.getMessage() + ")");
      logger.error(ex, ex);
    }
  }

  /**
   * Class.toString gives "class " plus the full class name; the same key is passed to every lock
   * and unlock call so they refer to one owner.
   */
  private static final String LOCK_STATE_KEY = RicohUtils.class.toString();

  /** Lock the panel */
  public static void lockPanel() {
    // Like every lock and unlock method below, failures, including Errors, are only logged, so the
    // caller cannot tell whether the state changed.
    try {
      logger.debug("Lock the panel");
      _lockMachineState.lockPanelRelease(LOCK_STATE_KEY);
    } catch (Throwable e) {
      logger.error("Unable to lock panel. " + e.getMessage(), e);
    }
  }

  /** Unlock the panel */
  public static void unlockPanel() {
    try {
      logger.debug("Unlock the panel");
      _lockMachineState.unlockPanelRelease(LOCK_STATE_KEY);
    } catch (Throwable e) {
      logger.error("Unable to unlock panel. " + e.getMessage(), e);
    }
  }

  /** Lock the interrupt button */
  public static void lockInterrupt() {
    try {
      logger.debug("Lock the interrupt button");
      _lockMachineState.lockIntShift(LOCK_STATE_KEY);
    } catch (Throwable e) {
      logger.error("Unable to lock interrupt button. " + e.getMessage(), e);
    }
  }

  /** Unlock the interrupt button */
  public static void unlockInterrupt() {
    try {
      logger.debug("Unlock the interrupt button");
      _lockMachineState.unlockIntShift(LOCK_STATE_KEY);
    } catch (Throwable e) {
      logger
          .error("Unable to unlock interrupt button. " + e.getMessage(), e);
    }
  }

  /** Lock power-off */
  public static void lockPowerOff() {
    try {
      logger.debug("Lock power-off: " + LOCK_STATE_KEY);
      _lockMachineState.lockPowerOff(LOCK_STATE_KEY);
    } catch (Throwable e) {
      logger.error("Unable to lock power-off. " + e.getMessage(), e);
    }
  }

  /** Unlock power-off */
  public static void unlockPowerOff() {
    try {
      // The boolean returned by the unlock call is only logged, not returned.
      boolean unlocked = _lockMachineState.unlockPowerOff(LOCK_STATE_KEY);
      logger.debug("Unlock power-off: " + LOCK_STATE_KEY + " : "
          + unlocked);
    } catch (Throwable e) {
      logger.error("Unable to unlock power-off. " + e.getMessage(), e);
    }
  }

  /**
   * Walks up the parent chain from the xlet's container to the first Frame and returns null if the
   * chain ends first. An unavailable container becomes XletStateChangeException.
   */
  public static Frame getRootFrame(XletContext ctx) throws XletStateChangeException {
    logger.debug("getRootFrame() - start");
    Container container = null;
    try {
      container = ctx.getContainer();
    } catch (UnavailableContainerException e) {
      throw new XletStateChangeException(e.toString());
    }
    while (true) {
      if (container instanceof Frame) {
        if (PanelMode.getPanelMode().equals("uWVGA")) {
          // In uWVGA mode the frame gets the full display width and the height minus 16, e.g.
          // 800x480 becomes 800x464; this is reapplied on every call.
          container.setBounds(0, 0, PanelMode.getDisplayWidth(), PanelMode
              .getDisplayHeight() - 16);

          if (logger.isDebugEnabled()) {
            logger.debug("Setting frame size for uWVGA. Width: "
                + container.getWidth()
                + ", Height: " + container.getHeight());
          }
        }
        logger.debug("getRootFrame() - end");
        return (Frame) container;
      }
      container = container.getParent();
      if (container == null) {
        logger.error("getRootFrame() - end - no parent found");
        return null;
      }
    }
  }

  /**
   * Helper method. Adds the specified component to the specified window at the
   * specified x,y, width and height and logs a warning if the component
   * extends beyond the visible area of the window.
   */
  public static void addComponentWithLogging(Window window, Component c, int x,
      int y, int width, int height) {
    int parentWidth = window.getWidth();
    int parentHeight = window.getHeight();

    if( logger.isDebugEnabled() ) {
      logger.debug("x: " + x + ", y: " + y + ", w: " + width + ", h: " + height );
    }
    // The check uses >=, so an edge exactly at the parent size warns: x=700 and width=100 in an
    // 800-wide window gives 800 >= 800. The component is positioned and added either way.
    if (x + width >= parentWidth) {
      logger.warn("!!!!! Width out of bounds: " + (x + width) + " >= "
          + parentWidth );
    }
    if (y + height >= parentHeight) {
      logger.warn("!!!!! Height out of bounds: " + (y + height) + " >= "
          + parentHeight );
    }
    c.setBounds(x, y, width, height);
    window.add(c);
  }

  /**
   * Logs the specified window if in debug mode, and recursively does this for
   * all the child windows. This is basically used to log all open dialogs.
   * 
   * @param start
   */
  public static void logAllOpenWindowsRecursive(Window start)
  {
    // Logs the window's toString, then each owned window depth-first in array order.
    logger.debug(start);
    Window[] childWindows = start.getOwnedWindows();
    if( childWindows == null || childWindows.length == 0) {
      return;
    }
    for( int i=0; i<childWindows.length; i++)
    {
      Window child = childWindows[i];
      logAllOpenWindowsRecursive(child);
    }
  }

  /**
   * Returns true if start itself or any window it owns, directly or indirectly, is an instance of
   * clazz or a subclass of it. The search is depth-first and stops at the first match.
   */
  public static boolean hasDisplayedDialogOfType(Window start, Class clazz)
  {
    if( clazz.isAssignableFrom( start.getClass() ) ) {
      return true;
    }

    Window[] childWindows = start.getOwnedWindows();
    if( childWindows == null || childWindows.length == 0) {
      return false;
    }

    for( int i=0; i<childWindows.length; i++)
    {
      Window child = childWindows[i];
      if( hasDisplayedDialogOfType(child, clazz)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Closes all child windows of the specified window recursively. Does NOT
   * close the specified window though.
   * 
   * @param w
   * @param exceptWindow Optional window to NOT close (can be null)
   */
  public static void closeChildWindowsRecursive(Window w, Window exceptWindow)
  {
    boolean debugCloseWindows = false;
    
    // When w is the excepted window, its whole subtree is left open.
    if( exceptWindow != null && exceptWindow == w ) {
      return;
    }

    Window[] childWindows = w.getOwnedWindows();

    if( childWindows == null || childWindows.length == 0) {
      return;
    }
    for( int i=0; i<childWindows.length; i++)
    {
      Window child = childWindows[i];
      
      // An excepted child is skipped together with all of its descendants.
      if( exceptWindow != null && exceptWindow == child ) {
          continue;
      }

      // Descendants close before their owner, so the tree is torn down bottom-up.
      closeChildWindowsRecursive(child, exceptWindow);
      closeAndCleanupWindow(child);
    }
  }

  /**
   * Stops a BaseDialog first, then disposes the window; each step swallows its own failure, so
   * disposal still runs if stopNow throws.
   */
  public static void closeAndCleanupWindow(Window w)
  {
    if( logger.isDebugEnabled() ) {
      logger.debug("Closing and cleaning up window: " + w);
    }

    try
    {
      if( w instanceof BaseDialog ) {
        ((BaseDialog)w).stopNow();
      }
    }
    catch(Throwable e)
    {
      // ignore
    }
    
    try
    {
      dispose(w);
    }
    catch(Throwable e)
    {
      // ignore
    }
  }

  public static void errorBeep(Window w) {
    try
    {
      // Any failure to create or play the beep is ignored.
      Buzzer b = new Buzzer(w, Buzzer.Beep.WARNING_OPEN);
      b.play();
    }
    catch( Throwable e )
    {
      // ignore
    }
  }

  public static void keyPressBeep(Window w) {
    try
    {
      // Any failure to create or play the beep is ignored.
      Buzzer b = new Buzzer(w, Buzzer.Beep.KEY_ACCEPT);
      b.play();
    }
    catch( Throwable e )
    {
      // ignore
    }
  }
  
  /**
   * Displays a soft keyboard:
   * 
   * @param parent
   * @param prompt Text to prompt the user with
   * @param text The 'defaultable' text to start the input field with
   * @param maxLen The max possible length - limits user input.
   * @param password True if entered characters should be masked on screen.
   * @param listener
   */
  public static void displaySoftKeyboard(final Window parent,
      final String prompt,
      String text, int maxLen, boolean password,
      final SoftKeyboardResultListener listener)
  throws SoftKeyboardOpenException {
    if( logger.isDebugEnabled() ) {
      logger.debug("Display soft keyboard. Prompt: " + prompt );
    }
    // Captured before the keyboard exists. A later cancel (e.g. open at 1000 ms, cancel at 1500
    // ms) makes 1000 < 1500 and drops the result. A cancel in the same millisecond is not strictly
    // later, so that result is still delivered.
    final long keyBoardOpenedTime = System.currentTimeMillis();
    SoftKeyboard skb = new SoftKeyboard(parent, new Text(prompt), text, maxLen, Language.auto, password);
    skb.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent event)
      {
        // Uses the same monitor as the static synchronized cancelActiveSoftKeyboards, so the
        // timestamp read is consistent.
        synchronized(RicohUtils.class )
        {
          if( keyBoardOpenedTime < _softKeyboardCancelledTime ) {
            logger.debug("Soft keyboard closed, but had already been requested to close. Ignore it.");
            return;
          }
        }
        
        // Reports activity to a BaseDialog parent before handing the keyboard's current string to
        // the listener.
        if( parent instanceof BaseDialog )
        {
          ((BaseDialog)parent).reportActivity("keyboard - " + prompt);
        }
        if( listener != null )
        {
          SoftKeyboard keyboard = (SoftKeyboard)event.getSource();
          String data = keyboard.getStrdata();
          listener.result(data);
        }
        if( logger.isDebugEnabled() ) {
          logger.debug("Completed keyboard handling - " + prompt );
        }
      }
    });
    skb.show();
  }

  /**
   * Closes nothing; it only records the time so results from keyboards opened earlier are dropped,
   * while keyboards opened afterwards still work.
   */
  public static synchronized void cancelActiveSoftKeyboards()
  {
    _softKeyboardCancelledTime = System.currentTimeMillis();
  }

  /**
   * A window with a parent is removed from it; only a window without a parent is disposed. All
   * failures are ignored.
   */
  public static void dispose(Window w) {
    try {
      Container p = w.getParent();
      if (p != null) {
        p.remove(w);
      } else {
        w.dispose();
      }
    } catch (Throwable e) {
    }      
  }

  private RicohUtils() {
    // don't allow instantiation
  }

  /**
   * Positions the window to the same bounds as the specified parent.
   */
  @SuppressWarnings("deprecation")
  public static void setToSamePosition(Window parent, Window me) {
    // Copies the parent's position and size onto me.
    me.setBounds(parent.getX(), parent.getY(), parent.getWidth(), parent.getHeight());
  }

  
  
  /**
   * Sets up regular checks of the printer status via SNMP and updates the footer label
   * to reflect problems. If all is okay, displays no message.
   */
  public static void setupPrinterStatusChecks(final Timer timer, final BaseDialog dialog ) {
    try {
      // The first poll runs 1000 ms after scheduling, then every 4000 ms on the supplied timer.
      final long statusUpdateTime = 4000;
      ClientConfig config = ClientConfig.getInstance();
      // Failure to create the reader is only logged, and no task is scheduled.
      final RicohSNMPReader snmpReader = new RicohSNMPReader(config.getDeviceIP());
    
      timer.schedule(new TimerTask()
      {
        public void run()
        {
          try
          {
            String errorState = snmpReader.getPrinterErrorState();
            String labelText = "";
            
            if( StringUtils.isNotBlank(errorState) )
            {
              logger.debug("Printer error status: " + errorState );
              // The error state becomes a message key, e.g. state "X" looks up "PrinterError.X"; a
              // blank state leaves the label empty.
              labelText = ClientConfig.getString( "PrinterError." + errorState );
              // A result wrapped in '!' at both ends means the lookup found no translation, so no
              // text is shown.
              if( labelText.startsWith("!") && labelText.endsWith("!"))
              {
                logger.warn("No translation for error: " + errorState);
                labelText = "";
              }
            }
            
            logger.debug("Set footer status: " + labelText);
            Label statusLabel = dialog.getFooterStatus();
            statusLabel.setText(labelText);

            statusLabel.repaint();

            // A shown message is cleared by a one-shot task 2800 ms later, before the next poll at
            // 4000 ms. A poll at 1000 clears at 3800, and the next poll is at 5000.
            if( StringUtils.isNotBlank(labelText) ) {
              // clear the message again shortly afterwards
              timer.schedule(new TimerTask() {
                public void run()
                {
                  logger.debug("Clear footer status");
                  Label statusLabel = dialog.getFooterStatus();
                  statusLabel.setText("");
                  statusLabel.repaint();
                }
              }, 2800);
            }
          }
          catch(Throwable t)
          {
            logger.error("Failed getting snmp status: " + t.getMessage(), t);
            Label statusLabel = dialog.getFooterStatus();
            statusLabel.setText("");
            statusLabel.repaint();
            // Stops only this polling task after clearing the label; the shared timer and its
            // other tasks keep running.
            cancel();
          }
        }
      }, 1000, statusUpdateTime);
    } catch (Throwable e) {
      logger.error("Unable to setup printer status check. " + e.getMessage(), e);
    }      
  }
}
