/* Stand-in for the device itself: its copier engine (jobs reported to the DetectionSystem listeners
 * and to the SNMP counters, refused while the external counter keeps the device locked) and its
 * address book. The launcher calls these with the words after the command name. */
package devicehost;

import java.util.Iterator;

import jp.co.velralio.dip.devicemanagement.LocalDirectory;
import jp.co.velralio.dip.devicemanagement.UserEntry;
import jp.co.velralio.dsdk.auth.CopyPermission;
import jp.co.velralio.dsdk.auth.Credential;
import jp.co.velralio.dsdk.auth.Subject;
import jp.co.velralio.dsdk.auth.external.ColorModeName;
import jp.co.velralio.dsdk.auth.external.DetectionCopyEvent;
import jp.co.velralio.dsdk.auth.external.DetectionFaxSendEvent;
import jp.co.velralio.dsdk.auth.external.DetectionScannerEvent;
import jp.co.velralio.dsdk.auth.external.DetectionSystem;
import jp.co.velralio.dsdk.auth.external.DuplexModeName;
import jp.co.velralio.dsdk.auth.external.ExternalLoginContext;
import jp.co.velralio.dsdk.auth.external.ExternalPrincipal;
import jp.co.velralio.dsdk.auth.external.LineTypeName;

public class DeviceActions
{
  /** Paper size code of A4, the size scans are reported with. */
  private static final int A4 = 5;

  /**
   * copy &lt;paper-size-code&gt; &lt;sides 1|2&gt; &lt;mono|colour&gt; [count]: count printed pages,
   * one copy event per page (a duplex sheet is side 1 then side 2), stopping as soon as the
   * external counter stops the device.
   */
  public static String copy(String[] args)
  {
    int paperSize = 0;
    int sides = 0;
    int pages = 0;
    boolean colour = false;
    boolean valid = false;
    try
    {
      paperSize = Integer.parseInt(args[0]);
      sides = Integer.parseInt(args[1]);
      pages = args.length > 3 ? Integer.parseInt(args[3]) : 1;
      colour = args[2].equals("colour");
      valid = (sides == 1 || sides == 2) && pages > 0 && (colour || args[2].equals("mono"));
    }
    catch (RuntimeException e)
    {
    }
    if (!valid)
    {
      return "usage: copy <paper-size-code> <sides 1|2> <mono|colour> [count]";
    }
    String refusal = refusal(colour);
    if (refusal != null)
    {
      return "Copy refused: " + refusal;
    }
    // Large paper as the SNMP counter counts it: A3 and 11x17 (ledger), portrait codes are +128
    boolean large = paperSize % 128 == 4 || paperSize % 128 == 32;
    String userId = userId();
    int made = 0;
    SnmpAgent.setBusy(true);
    while (made < pages && (refusal = refusal(colour)) == null)
    {
      DuplexModeName side = (sides == 2 && made % 2 == 1) ? DuplexModeName.CHARGE_FACE_2 : DuplexModeName.CHARGE_FACE_1;
      DetectionSystem.send(new DetectionCopyEvent(userId, paperSize, side,
        colour ? ColorModeName.CHARGE_FULL_COLOR : ColorModeName.CHARGE_BLACK, 1));
      made++;
    }
    SnmpAgent.recordCopy(colour, large, sides == 2, made);
    SnmpAgent.setBusy(false);
    if (refusal != null)
    {
      return "Copy stopped after " + made + " of " + pages + " pages: " + refusal;
    }
    return "Copied " + made + " pages";
  }

  /** scan &lt;pages&gt;: one scanner event with the page count. */
  public static String scan(String[] args)
  {
    int pages = pages(args);
    if (pages < 1)
    {
      return "usage: scan <pages>";
    }
    String refusal = refusal(false);
    if (refusal != null)
    {
      return "Scan refused: " + refusal;
    }
    DetectionSystem.send(new DetectionScannerEvent(userId(), A4, ColorModeName.CHARGE_BLACK, pages));
    return "Scanned " + pages + " pages";
  }

  /** fax &lt;pages&gt;: one fax send event, the pages sent to one destination. */
  public static String fax(String[] args)
  {
    int pages = pages(args);
    if (pages < 1)
    {
      return "usage: fax <pages>";
    }
    String refusal = refusal(false);
    if (refusal != null)
    {
      return "Fax refused: " + refusal;
    }
    DetectionSystem.send(new DetectionFaxSendEvent(userId(), LineTypeName.G3, 1, 10 * pages, pages));
    return "Faxed " + pages + " pages";
  }

  /** The device's address book, one entry a line. */
  public static String addressBook()
  {
    UserEntry[] users = LocalDirectory.getAllUsers();
    StringBuffer text = new StringBuffer("Address book: " + users.length + " entries");
    for (int i = 0; i < users.length; i++)
    {
      text.append("\n  ").append(users[i]);
    }
    return text.toString();
  }

  private static int pages(String[] args)
  {
    try
    {
      return Integer.parseInt(args[0]);
    }
    catch (RuntimeException e)
    {
      return 0;
    }
  }

  /**
   * Why the device will not run a job now, or null. A device without an external counter
   * (external-login false) never locks its functions.
   */
  private static String refusal(boolean colour)
  {
    if (!DeviceSettings.getBoolean("external-login"))
    {
      return null;
    }
    ExternalLoginContext context = ExternalLoginContext.getActive();
    if (context == null)
    {
      return "the device is locked (no external login)";
    }
    if (!context.getRemain())
    {
      return "the external counter stopped the device until the next login";
    }
    if (colour && !colourCopyPermitted(context.getSubject()))
    {
      return "colour copying is not permitted";
    }
    return null;
  }

  /** True when a credential holds a CopyPermission for every copy mode. */
  private static boolean colourCopyPermitted(Subject subject)
  {
    for (Iterator i = subject.getPublicCredentials().iterator(); i.hasNext();)
    {
      Object credential = i.next();
      if (credential instanceof Credential)
      {
        for (Iterator p = ((Credential) credential).getFunctionPermissions().iterator(); p.hasNext();)
        {
          Object permission = p.next();
          if (permission instanceof CopyPermission && ((CopyPermission) permission).getType() == null)
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  /** The user id of the active external login, as the device reports it with each job. */
  private static String userId()
  {
    ExternalLoginContext context = ExternalLoginContext.getActive();
    if (context != null)
    {
      for (Iterator i = context.getSubject().getPrincipals().iterator(); i.hasNext();)
      {
        Object principal = i.next();
        if (principal instanceof ExternalPrincipal)
        {
          return ((ExternalPrincipal) principal).getUserId();
        }
      }
    }
    return "";
  }
}
