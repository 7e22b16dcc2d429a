/* Stand-in for the device itself (its panel, hard keys and other applications): drives an xlet on the in-memory platform; used by DeviceLauncher and by tests. */
package devicehost;

import devicehost.usb.VirtualCardReader;

import java.io.File;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.co.velralio.dsdk.core.manager.SystemEventManager;
import jp.co.velralio.dsdk.panel.Button;
import jp.co.velralio.dsdk.panel.Component;
import jp.co.velralio.dsdk.panel.Container;
import jp.co.velralio.dsdk.panel.Frame;
import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.OperationPanel;
import jp.co.velralio.dsdk.panel.PanelMode;
import jp.co.velralio.dsdk.panel.SoftKeyboard;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.system.SysEventManager;
import jp.co.velralio.dsdk.xlet.Xlet;
import jp.co.velralio.dsdk.xlet.XletContext;

import org.apache.commons.lang.StringUtils;

/**
 * One device running one xlet. Panel events (touches, keys, the soft keyboard, system events) are
 * delivered on the device's own event thread; a command waits up to EVENT_WAIT_MILLIS for them,
 * so a listener that blocks never stops the command loop and a screen shown while it is still
 * busy (such as the wait for the copier at logout) is printed. The platform keeps static state, so
 * there is one device per JVM.
 */
public class Device
{
  private static final long EVENT_WAIT_MILLIS = 2000L;

  private final Xlet _xlet;
  private final Frame _rootFrame;
  private final String _productId;
  private final ExecutorService _events = Executors.newSingleThreadExecutor(new ThreadFactory()
  {
    public Thread newThread(Runnable r)
    {
      Thread t = new Thread(r, "panel-events");
      t.setDaemon(true);
      return t;
    }
  });

  private Device(Xlet xlet, Frame rootFrame, String productId)
  {
    _xlet = xlet;
    _rootFrame = rootFrame;
    _productId = productId;
  }

  /**
   * args: an optional xlet class name first (default biz.brarorex.ricohmfd.Client), then
   * key=value device settings. Starts the device's services and the xlet (initXlet, startXlet).
   */
  public static Device start(String[] args) throws Exception
  {
    String xletClass = "biz.brarorex.ricohmfd.Client";
    for (int i = 0; i < args.length; i++)
    {
      int eq = args[i].indexOf('=');
      if (eq < 0 && i == 0)
      {
        xletClass = args[i];
      }
      else if (eq < 0)
      {
        throw new IllegalArgumentException("Expected key=value: " + args[i]);
      }
      else
      {
        DeviceSettings.set(args[i].substring(0, eq).trim(), args[i].substring(eq + 1));
      }
    }
    System.setProperty("dsdk.dsdk.version", DeviceSettings.get("dsdk.version"));
    System.setProperty("dsdk.panel.size", DeviceSettings.get("panel-size"));
    System.setProperty("dsdk.panel.colormode", DeviceSettings.get("colormode"));
    System.setProperty("snmp.port", DeviceSettings.get("snmp-port"));

    File home = new File(DeviceSettings.get("home"));
    home.mkdirs();
    String productId = DeviceSettings.get("productID");
    String xletArgs = DeviceSettings.get("args");
    Hashtable props = new Hashtable();
    props.put("jp.co.velralio.dsdk.xlet.home", home.getAbsolutePath());
    props.put("jp.co.velralio.dsdk.xlet.installedPath",
      new File(DeviceSettings.get("install")).getAbsolutePath());
    props.put("jp.co.velralio.dsdk.xlet.productID", productId);
    props.put("jp.co.velralio.dsdk.xlet.args",
      xletArgs.length() == 0 ? new String[0] : xletArgs.split(","));
    Frame rootFrame = new Frame(PanelMode.getDisplayWidth(), PanelMode.getDisplayHeight());
    SysEventManager.getInstance().setXletProductId(productId);

    String ip = DeviceSettings.get("device-ip");
    if (ip.length() == 0)
    {
      ip = InetAddress.getLocalHost().getHostAddress();
    }
    SnmpAgent.start(ip, DeviceSettings.getInt("snmp-port"));
    GlobalScanServer.start();

    Xlet xlet = (Xlet) Class.forName(xletClass).getDeclaredConstructor().newInstance();
    xlet.initXlet(new XletContext(rootFrame, props));
    xlet.startXlet();
    return new Device(xlet, rootFrame, productId);
  }

  /** Runs one command line and returns what the launcher prints: the outcome, then the screen. */
  public synchronized String command(String line)
  {
    line = line.trim();
    int space = line.indexOf(' ');
    String cmd = space < 0 ? line : line.substring(0, space);
    String rest = space < 0 ? "" : line.substring(space + 1).trim();
    String[] restArgs = rest.length() == 0 ? new String[0] : rest.split("\\s+");
    String out;
    if (cmd.equals("show"))
    {
      out = "";
    }
    else if (cmd.equals("press"))
    {
      out = press(rest);
    }
    else if (cmd.equals("type"))
    {
      out = type(rest);
    }
    else if (cmd.equals("key"))
    {
      try
      {
        out = key(Integer.parseInt(rest));
      }
      catch (NumberFormatException e)
      {
        out = "key needs a number";
      }
    }
    else if (cmd.equals("locale"))
    {
      final Locale locale = Locale.forLanguageTag(rest);
      out = onEventThread("locale " + locale, new Runnable()
      {
        public void run()
        {
          SystemEventManager.getInstance().fireChangeLocale(locale);
        }
      });
    }
    else if (cmd.equals("front") && rest.length() == 0)
    {
      out = "front needs a product ID, or xlet";
    }
    else if (cmd.equals("front"))
    {
      final String id = rest.equals("xlet") ? _productId : rest;
      out = onEventThread("front " + id, new Runnable()
      {
        public void run()
        {
          try
          {
            SysEventManager.getInstance().requestVisibleXlet(id);
          }
          catch (Exception e)
          {
            throw new RuntimeException(e.getMessage(), e);
          }
        }
      });
    }
    else if (cmd.equals("copy"))
    {
      out = DeviceActions.copy(restArgs);
    }
    else if (cmd.equals("scan"))
    {
      out = DeviceActions.scan(restArgs);
    }
    else if (cmd.equals("fax"))
    {
      out = DeviceActions.fax(restArgs);
    }
    else if (cmd.equals("addressbook"))
    {
      out = DeviceActions.addressBook();
    }
    else if (cmd.equals("card"))
    {
      out = VirtualCardReader.swipe(rest);
    }
    else if (cmd.equals("printer-error"))
    {
      out = SnmpAgent.printerError(restArgs);
    }
    else if (cmd.equals("quit"))
    {
      quit();
      return "bye";
    }
    else
    {
      out = "unknown command: " + line
        + " (show, press, type, key, locale, front, copy, scan, fax, addressbook, card, printer-error, quit)";
    }
    return out.length() == 0 ? screen() : out + "\n" + screen();
  }

  /** Touches the visible, enabled button with this label in the top window. */
  private String press(String label)
  {
    if (!SysEventManager.getInstance().isXletInFront())
    {
      return "another application is in front (front xlet brings the xlet back)";
    }
    if (SoftKeyboard.getOpen() != null)
    {
      return "the soft keyboard is open (type <text> closes it)";
    }
    final Button button = findButton(topWindow(), label);
    if (button == null)
    {
      return "no enabled button '" + label + "' on the screen";
    }
    return onEventThread("pressed " + label, new Runnable()
    {
      public void run()
      {
        button.touch();
      }
    });
  }

  private String type(final String text)
  {
    final SoftKeyboard keyboard = SoftKeyboard.getOpen();
    if (keyboard == null)
    {
      return "no soft keyboard is open";
    }
    return onEventThread("typed '" + text + "'", new Runnable()
    {
      public void run()
      {
        keyboard.close(text);
      }
    });
  }

  /**
   * The operation panel's listeners get the key press; the top window gets the whole key (pressed,
   * typed, released) only while the xlet is in front: the window on top once the panel's
   * listeners have had the key.
   */
  private String key(final int code)
  {
    return onEventThread("key " + code, new Runnable()
    {
      public void run()
      {
        OperationPanel.getInstance().pressKey(code);
        if (SysEventManager.getInstance().isXletInFront())
        {
          topWindow().pressKey(code);
        }
      }
    });
  }

  private String onEventThread(String done, Runnable event)
  {
    Future f = _events.submit(event);
    try
    {
      f.get(EVENT_WAIT_MILLIS, TimeUnit.MILLISECONDS);
      return done;
    }
    catch (TimeoutException e)
    {
      return done + " (still being handled)";
    }
    catch (Exception e)
    {
      Throwable cause = e.getCause() == null ? e : e.getCause();
      return done + " failed: " + (cause.getMessage() == null ? cause.toString() : cause.getMessage());
    }
  }

  private Window topWindow()
  {
    Window[] open = Window.getOpenWindows();
    return open.length == 0 ? _rootFrame : open[open.length - 1];
  }

  private static Button findButton(Container c, String label)
  {
    Component[] comps = c.getComponents();
    for (int i = 0; i < comps.length; i++)
    {
      if (!comps[i].isVisible())
      {
        continue;
      }
      if (comps[i] instanceof Button && comps[i].isEnabled()
        && label.equals(StringUtils.trimToEmpty(((Button) comps[i]).getLabel())))
      {
        return (Button) comps[i];
      }
      if (comps[i] instanceof Container)
      {
        Button b = findButton((Container) comps[i], label);
        if (b != null)
        {
          return b;
        }
      }
    }
    return null;
  }

  /**
   * What the panel shows: the front application when it is not the xlet, the top window (or the
   * root frame when no window is open) with its labels, texts and buttons, and the soft keyboard.
   */
  public String screen()
  {
    StringBuffer sb = new StringBuffer();
    if (!SysEventManager.getInstance().isXletInFront())
    {
      sb.append("In front: ").append(SysEventManager.getInstance().getFrontDescription()).append('\n');
    }
    Window top = topWindow();
    String name = top.getClass().getName();
    sb.append('[').append(name.substring(name.lastIndexOf('.') + 1)).append("]\n");
    describe(top, sb);
    SoftKeyboard keyboard = SoftKeyboard.getOpen();
    if (keyboard != null)
    {
      sb.append("keyboard: ").append(keyboard).append('\n');
    }
    return sb.toString();
  }

  private static void describe(Container c, StringBuffer sb)
  {
    Component[] comps = c.getComponents();
    for (int i = 0; i < comps.length; i++)
    {
      Component comp = comps[i];
      if (!comp.isVisible())
      {
        continue;
      }
      if (comp instanceof Label && StringUtils.trimToEmpty(((Label) comp).getText()).length() > 0)
      {
        sb.append("label: ").append(StringUtils.trimToEmpty(((Label) comp).getText())).append('\n');
      }
      else if (comp instanceof LabelArea && ((LabelArea) comp).getRows() > 0)
      {
        // rows joined with spaces, so wrapped sentences can be searched for whole
        String[] rows = ((LabelArea) comp).getTexts();
        sb.append("text:");
        for (int r = 0; r < rows.length; r++)
        {
          if (StringUtils.trimToEmpty(rows[r]).length() > 0)
          {
            sb.append(' ').append(StringUtils.trimToEmpty(rows[r]));
          }
        }
        sb.append('\n');
      }
      else if (comp instanceof Button)
      {
        sb.append("button: [").append(StringUtils.trimToEmpty(((Button) comp).getLabel())).append(']');
        sb.append(comp.isEnabled() ? "\n" : " (disabled)\n");
      }
      else if (comp instanceof Container)
      {
        describe((Container) comp, sb);
      }
    }
  }

  /** Polls the screen until it contains the text; false after timeoutMs. */
  public boolean waitForScreen(String text, long timeoutMs)
  {
    long end = System.currentTimeMillis() + timeoutMs;
    while (screen().indexOf(text) < 0)
    {
      if (System.currentTimeMillis() > end)
      {
        return false;
      }
      try
      {
        Thread.sleep(100);
      }
      catch (InterruptedException e)
      {
        return false;
      }
    }
    return true;
  }

  /** destroyXlet(true), then stops the device's services. */
  public void quit()
  {
    try
    {
      _xlet.destroyXlet(true);
    }
    catch (Exception e)
    {
      System.out.println("destroyXlet failed: " + e);
    }
    SnmpAgent.stop();
    GlobalScanServer.stop();
    _events.shutdownNow();
  }
}
