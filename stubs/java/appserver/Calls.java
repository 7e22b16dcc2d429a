/* Stand-in for the real application server: the calls ServerConnection makes, answered from one
 * plain data file (stubs/resources/appserver-data.properties, which describes its keys). The
 * Properties object is the server's live state: balances, PINs, cards, held jobs and device
 * settings change in it. */
package appserver;

import biz.brarorex.extdevice.client.DeviceUtils;
import biz.brarorex.extdevice.client.ServerConnection.CopyDetails;
import biz.brarorex.extdevice.client.ServerConnection.DeviceTransactionDetails;
import biz.brarorex.extdevice.client.ServerConnection.FaxCostModel;
import biz.brarorex.extdevice.client.ServerConnection.HeldPrintJob;
import biz.brarorex.extdevice.client.ServerConnection.JobDetails;
import biz.brarorex.extdevice.client.ServerConnection.PriceLine;
import biz.brarorex.extdevice.client.ServerConnection.ScanCostModel;
import biz.brarorex.extdevice.client.ServerConnection.SharedAccount;
import biz.brarorex.extdevice.client.ServerConnection.UserDetails;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * Every public method here is a call of the binary port, named and typed as ServerConnection
 * sends it; AppServer invokes them by name, one at a time.
 */
class Calls
{
    private final AppServer _server;
    private final Properties _data;
    /** Open transactions: Long id -> String[] {user name, data key prefix of the account, label}. */
    private final Map _transactions = new HashMap();
    private long _nextTransactionId = 1;
    /** Devices registered since start: name -> device id. */
    private final Map _devices = new HashMap();

    Calls(AppServer server, Properties data)
    {
        _server = server;
        _data = data;
    }

    synchronized Object invoke(String name, Object[] args) throws Exception
    {
        Method[] methods = Calls.class.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++)
        {
            Method m = methods[i];
            if (m.getName().equals(name) && Modifier.isPublic(m.getModifiers())
                    && m.getParameterTypes().length == args.length)
            {
                try
                {
                    return m.invoke(this, args);
                }
                catch (InvocationTargetException e)
                {
                    Throwable cause = e.getCause();
                    throw new Exception(cause.getMessage() != null ? cause.getMessage() : cause.toString());
                }
            }
        }
        throw new IllegalArgumentException("Unknown method: " + name);
    }

    // ~ Data helpers

    private String get(String key)
    {
        return StringUtils.trimToEmpty(_data.getProperty(key));
    }

    private boolean flag(String key)
    {
        return get(key).toUpperCase().startsWith("Y");
    }

    private double number(String key)
    {
        String v = get(key);
        return v.length() == 0 ? 0 : Double.parseDouble(v);
    }

    private List list(String key)
    {
        return Arrays.asList(StringUtils.stripAll(StringUtils.split(get(key), ',')));
    }

    /** @return the part between prefix and suffix of every key with both, sorted (numbers by value). */
    private List ids(String prefix, String suffix)
    {
        Map ids = new TreeMap();
        for (Enumeration e = _data.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            if (key.startsWith(prefix) && key.endsWith(suffix) && key.length() > prefix.length() + suffix.length())
            {
                String id = key.substring(prefix.length(), key.length() - suffix.length());
                ids.put(StringUtils.leftPad(id, 10, '0') + id, id);
            }
        }
        return new ArrayList(ids.values());
    }

    private Hashtable section(String prefix)
    {
        Hashtable h = new Hashtable();
        for (Enumeration e = _data.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            if (key.startsWith(prefix))
            {
                h.put(key.substring(prefix.length()), get(key));
            }
        }
        return h;
    }

    private boolean isUser(String userName)
    {
        return StringUtils.isNotBlank(userName) && _data.getProperty("user." + userName + ".password") != null;
    }

    private boolean passwordMatches(String user, String password)
    {
        return isUser(user) && get("user." + user + ".password").equals(password);
    }

    private void requireUser(String userName)
    {
        if (!isUser(userName))
        {
            throw new IllegalArgumentException("Unknown user: " + userName);
        }
    }

    /** @return the user whose field has the value, or null. */
    private String findUser(String field, String value)
    {
        if (StringUtils.isNotBlank(value))
        {
            for (Iterator i = ids("user.", ".password").iterator(); i.hasNext();)
            {
                String user = (String) i.next();
                if (get("user." + user + "." + field).equals(value.trim()))
                {
                    return user;
                }
            }
        }
        return null;
    }

    static String money(double amount)
    {
        return new DecimalFormat("0.00").format(amount);
    }

    private String formatCost(double amount)
    {
        Integer decimals = (Integer) getAllGlobalConfig().get("balance-decimals");
        DecimalFormat f = new DecimalFormat("0");
        f.setMinimumFractionDigits(decimals.intValue());
        f.setMaximumFractionDigits(decimals.intValue());
        return get("global.currency-symbol") + f.format(amount);
    }

    /** Takes the amount off the balance under prefix and returns the new balance. */
    private double charge(String prefix, double amount)
    {
        double balance = Math.round((number(prefix + ".balance") - amount) * 10000) / 10000.0;
        _data.setProperty(prefix + ".balance", String.valueOf(balance));
        return balance;
    }

    private static Hashtable status(String status, String message)
    {
        Hashtable h = new Hashtable();
        h.put("status", status);
        h.put("statusMessage", message);
        return h;
    }

    // ~ Operator and test access (not calls)

    synchronized void setDeviceSetting(String key, String value)
    {
        _data.setProperty("device." + key, value);
        String stamp = get("device.system.config-last-updated");
        stamp = StringUtils.isNumeric(stamp) && stamp.length() > 0 ? String.valueOf(Long.parseLong(stamp) + 1)
                : String.valueOf(System.currentTimeMillis());
        _data.setProperty("device.system.config-last-updated", stamp);
        _server.print("Device config " + key + " = " + value + " (config-last-updated " + stamp + ")");
    }

    synchronized double getBalance(String userOrAccount)
    {
        return number((isUser(userOrAccount) ? "user." : "account.") + userOrAccount + ".balance");
    }

    // ~ Registration, configuration, status, log

    public Hashtable registerDevice(String deviceName, String deviceType)
    {
        String name = StringUtils.trimToEmpty(deviceName);
        Hashtable h = new Hashtable();
        if (!"RICOH_V4".equals(deviceType))
        {
            h.put("errorCode", "INVALID_TYPE");
            h.put("errorMessage", "Unsupported device type: " + deviceType);
        }
        else if (name.length() == 0)
        {
            h.put("errorCode", "INVALID_NAME");
            h.put("errorMessage", "A device name is required.");
        }
        else if (list("other-devices").contains(name))
        {
            h.put("errorCode", "DUPLICATE_NAME");
            h.put("errorMessage", "The name '" + name + "' is used by another device.");
        }
        else
        {
            String id = (String) _devices.get(name);
            if (id == null)
            {
                id = String.valueOf(1001 + _devices.size());
                _devices.put(name, id);
            }
            h.put("deviceId", id);
            _server.print("Registered device '" + name + "' (" + deviceType + ") as device " + id);
            return h;
        }
        _server.print("Registration of device '" + name + "' (" + deviceType + ") refused: " + h.get("errorCode"));
        return h;
    }

    public Hashtable getAllGlobalConfig()
    {
        Hashtable h = section("global.");
        String decimals = (String) h.get("balance-decimals");
        h.put("balance-decimals", Integer.valueOf(StringUtils.isNumeric(decimals) && decimals.length() > 0
                ? Integer.parseInt(decimals) : 2));
        return h;
    }

    public Hashtable getAllDeviceConfig()
    {
        return section("device.");
    }

    public Hashtable getAllDeviceMessages()
    {
        return section("message.");
    }

    public void setDeviceConfigs(Hashtable configs)
    {
        store("device.", "Device config ", configs);
    }

    public void setDeviceMessages(Hashtable messages)
    {
        store("message.", "Device message ", messages);
    }

    /** Stores each value under prefix + key, in key order, printing label + key = value. */
    private void store(String prefix, String label, Hashtable values)
    {
        for (Iterator i = new TreeMap(values).entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            _data.setProperty(prefix + e.getKey(), String.valueOf(e.getValue()));
            _server.print(label + e.getKey() + " = " + e.getValue());
        }
    }

    public String updateDeviceStatus(boolean inUse, boolean inError, String statusDescription)
    {
        _server.print("Device status: " + statusDescription + (inUse ? " [in use]" : "")
                + (inError ? " [in error]" : ""));
        return get("device.system.config-last-updated");
    }

    public void writeApplicationLog(String level, String message)
    {
        _server.print("Application log " + level + ": " + message);
    }

    // ~ Authentication

    public Hashtable authenticateUserWithPassword(String userName, String password)
    {
        String user = StringUtils.trimToEmpty(userName);
        boolean ok = passwordMatches(user, password);
        return authenticate(ok ? user : null, false, null, "user name " + user);
    }

    public Hashtable authenticateUserWithID(String idNumber, String pin)
    {
        return authenticate(findUser("id", idNumber), flag("device.system.auth-id-login-requires-pin"), pin,
                "ID " + idNumber);
    }

    public Hashtable authenticateUserWithCard(String cardNumber, String pin)
    {
        String user = findUser("card", cardNumber);
        if (user == null)
        {
            _server.print("Login with card " + cardNumber + ": UNKNOWN_CARD_REQUEST_ASSOCIATION");
            return status("UNKNOWN_CARD_REQUEST_ASSOCIATION", "The card is not known.");
        }
        return authenticate(user, flag("device.system.auth-card-login-requires-pin"), pin, "card " + cardNumber);
    }

    private Hashtable authenticate(String user, boolean pinRequired, String pin, String how)
    {
        Hashtable h;
        String userPin = user == null ? "" : get("user." + user + ".pin");
        if (user == null)
        {
            h = status("FAILED", "Invalid login details.");
        }
        else if (flag("user." + user + ".denied"))
        {
            h = status("ACCESS_DENIED", "The user may not use this device.");
        }
        else if (pinRequired && userPin.length() == 0)
        {
            h = status("NEW_PIN_REQUIRED", "A PIN must be set.");
        }
        else if (pinRequired && StringUtils.isEmpty(pin))
        {
            h = status("PIN_REQUIRED", "A PIN is required.");
        }
        else if (pinRequired && !userPin.equals(pin))
        {
            h = status("FAILED", "Invalid PIN.");
        }
        else
        {
            h = status("SUCCESS", "");
            h.put("userName", user);
            String released = "";
            if (flag("device.system.release-all-on-login"))
            {
                int n = releaseJobs(user, false);
                h.put("autoReleasedJobs", Integer.valueOf(n));
                released = ", " + n + " held jobs released";
            }
            _server.print("Login with " + how + ": SUCCESS as " + user + released);
            return h;
        }
        _server.print("Login with " + how + ": " + h.get("status"));
        return h;
    }

    public Hashtable resetUserIDPin(String idNumber, String pin)
    {
        return resetPin(findUser("id", idNumber), pin, "ID " + idNumber);
    }

    public Hashtable resetUserCardPin(String cardNumber, String pin)
    {
        return resetPin(findUser("card", cardNumber), pin, "card " + cardNumber);
    }

    private Hashtable resetPin(String user, String pin, String how)
    {
        if (user == null)
        {
            return status("FAILED", "Unknown " + how + ".");
        }
        if (get("user." + user + ".pin").length() > 0)
        {
            return status("FAILED", "The PIN is already set.");
        }
        if (StringUtils.isBlank(pin))
        {
            return status("FAILED", "A PIN is required.");
        }
        _data.setProperty("user." + user + ".pin", pin);
        _server.print("PIN set for " + user + " (" + how + ")");
        return status("SUCCESS", "");
    }

    public String associateCardNoWithUserWithPassword(String userName, String password, String cardNumber)
    {
        String user = StringUtils.trimToEmpty(userName);
        String status;
        if (!passwordMatches(user, password) || StringUtils.isBlank(cardNumber))
        {
            status = "FAILED";
        }
        else if (findUser("card", cardNumber) != null)
        {
            status = "CARD_IN_USE";
        }
        else
        {
            _data.setProperty("user." + user + ".card", cardNumber.trim());
            status = "SUCCESS";
        }
        _server.print("Association of card " + cardNumber + " with " + user + ": " + status);
        return status;
    }

    public UserDetails getUserDetails(String userName)
    {
        requireUser(userName);
        String p = "user." + userName;
        UserDetails ud = new UserDetails();
        ud.userName = userName;
        ud.fullName = get(p + ".full-name");
        ud.emailAddress = get(p + ".email");
        ud.balance = number(p + ".balance");
        ud.restricted = flag(p + ".restricted");
        ud.canColorCopy = flag(p + ".colour");
        List charge = _data.getProperty(p + ".charge") == null ? Arrays.asList(new String[] {"PERSONAL"})
                : list(p + ".charge");
        ud.canChargePersonal = charge.contains("PERSONAL");
        ud.canChargeSharedFromList = charge.contains("LIST");
        ud.canChargeSharedWithCode = charge.contains("CODE");
        ud.autoChargeToSharedWithId = get(p + ".auto-charge");
        ud.defaultSharedAccount = getSharedAccountById(userName, get(p + ".default-account"));
        return ud;
    }

    // ~ Shared accounts

    /** @return the accounts the data grants the user, by name. */
    private List accountsOf(String user, boolean enabledOnly)
    {
        Map byName = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        for (Iterator i = ids("account.", ".name").iterator(); i.hasNext();)
        {
            String id = (String) i.next();
            List users = list("account." + id + ".users");
            if ((users.contains(user) || users.contains("*")) && (!enabledOnly || flag("account." + id + ".enabled")))
            {
                SharedAccount a = new SharedAccount();
                a.sharedAccountId = id;
                a.name = get("account." + id + ".name");
                a.enabled = flag("account." + id + ".enabled");
                byName.put(a.name + "\u0000" + id, a);
            }
        }
        return new ArrayList(byName.values());
    }

    private static List page(List l, int start, int max)
    {
        if (start < 0 || start >= l.size())
        {
            return start < 0 ? l : new ArrayList();
        }
        return new ArrayList(l.subList(start, max < 0 ? l.size() : Math.min(l.size(), start + max)));
    }

    public List getUserSharedAccounts(String userName, boolean enabledOnly, int start, int max)
    {
        return page(accountsOf(userName, enabledOnly), start, max);
    }

    public List searchUserSharedAccounts(String userName, boolean enabledOnly, String searchText,
            boolean exactMatch, int start, int max)
    {
        String text = StringUtils.trimToEmpty(searchText).toLowerCase();
        List found = new ArrayList();
        for (Iterator i = accountsOf(userName, enabledOnly).iterator(); i.hasNext();)
        {
            SharedAccount a = (SharedAccount) i.next();
            String name = a.name.toLowerCase();
            if (exactMatch ? name.equals(text) : name.indexOf(text) >= 0)
            {
                found.add(a);
            }
        }
        return page(found, start, max);
    }

    public SharedAccount getSharedAccountById(String userName, String sharedAccountId)
    {
        for (Iterator i = accountsOf(userName, false).iterator(); i.hasNext();)
        {
            SharedAccount a = (SharedAccount) i.next();
            if (a.sharedAccountId.equals(sharedAccountId))
            {
                return a;
            }
        }
        return null;
    }

    public SharedAccount getSharedAccountByFullCode(String userName, String code)
    {
        for (Iterator i = accountsOf(userName, false).iterator(); i.hasNext();)
        {
            SharedAccount a = (SharedAccount) i.next();
            if (get("account." + a.sharedAccountId + ".code").equals(StringUtils.trimToEmpty(code)))
            {
                return a;
            }
        }
        return null;
    }

    // ~ Transactions and prices

    public DeviceTransactionDetails beginDeviceTransaction(String userName, String sharedAccountId)
    {
        requireUser(userName);
        DeviceTransactionDetails t = new DeviceTransactionDetails();
        t.userName = userName;
        t.sharedAccountId = StringUtils.trimToEmpty(sharedAccountId);
        String prefix = "user." + userName;
        String label = userName + "'s personal account";
        if (t.sharedAccountId.length() > 0)
        {
            SharedAccount a = getSharedAccountById(userName, t.sharedAccountId);
            if (a == null || !a.enabled)
            {
                t.status = "FAILED";
                t.statusMessage = "The account " + t.sharedAccountId + " is not available to " + userName + ".";
                return t;
            }
            prefix = "account." + t.sharedAccountId;
            label = "shared account '" + a.name + "'";
        }
        t.balance = number(prefix + ".balance");
        if (!flag(prefix + ".restricted"))
        {
            t.availableCredit = -1;
        }
        else if (t.balance <= 0)
        {
            t.status = "NO_CREDIT";
            t.statusMessage = "There is no credit left on the " + label + ".";
            _server.print("No credit for " + userName + " on " + label + ", balance " + money(t.balance));
            return t;
        }
        else
        {
            t.availableCredit = t.balance;
        }
        t.status = "SUCCESS";
        t.transactionId = _nextTransactionId++;
        _transactions.put(Long.valueOf(t.transactionId), new String[] {userName, prefix, label});
        _server.print("Transaction " + t.transactionId + " opened for " + userName + " on " + label
                + ", balance " + money(t.balance));
        return t;
    }

    public void completeDeviceTransaction(long transactionId, double cost, JobDetails job, String comment,
            Hashtable attributes)
    {
        String[] t = (String[]) _transactions.remove(Long.valueOf(transactionId));
        if (t == null)
        {
            throw new IllegalStateException("Unknown escrow transaction");
        }
        if (cost < 0)
        {
            cost = job == null ? 0 : DeviceUtils.calculateJobCost(prices(), getScanCostModel(t[0]),
                    getFaxCostModel(t[0]), job);
        }
        double balance = charge(t[1], cost);
        _server.print("Transaction " + transactionId + " completed: charged " + money(cost) + " to " + t[2]
                + " for " + JobDetails.getNumPagesCopies(job) + " copy, " + JobDetails.getNumPagesScans(job)
                + " scan, " + JobDetails.getNumPagesFaxes(job) + " fax pages; new balance " + money(balance));
    }

    /** @return every price line of the data (price.PAPER.simplex|duplex.mono|colour) with its Double cost. */
    private Map prices()
    {
        Map prices = new HashMap();
        for (Enumeration e = _data.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            String[] parts = StringUtils.split(key, '.');
            if (key.startsWith("price.") && parts.length == 4)
            {
                prices.put(new PriceLine(parts[1], "duplex".equals(parts[2]), "mono".equals(parts[3])),
                        Double.valueOf(number(key)));
            }
        }
        return prices;
    }

    public Map calculateCopierPageCosts(String userName, Collection priceLines)
    {
        Map prices = prices();
        Hashtable costs = new Hashtable();
        for (Iterator i = priceLines.iterator(); i.hasNext();)
        {
            Object pl = i.next();
            if (prices.containsKey(pl))
            {
                costs.put(pl, prices.get(pl));
            }
        }
        return costs;
    }

    public double calculateCopierPageCost(String userName, String paperSize, boolean grayScale, boolean duplex)
    {
        JobDetails job = new JobDetails();
        job.appendCopyDetails(new CopyDetails(paperSize, duplex, grayScale, 1));
        return DeviceUtils.calculateJobCost(prices(), null, null, job);
    }

    public ScanCostModel getScanCostModel(String userName)
    {
        return new ScanCostModel(number("scan.page-price"));
    }

    public FaxCostModel getFaxCostModel(String userName)
    {
        return new FaxCostModel(number("fax.page-price"));
    }

    // ~ Print release station (held jobs: job.ID.user/document/pages/cost/time/client)

    private List jobIds(String user)
    {
        List jobs = new ArrayList();
        for (Iterator i = ids("job.", ".user").iterator(); i.hasNext();)
        {
            String id = (String) i.next();
            if (get("job." + id + ".user").equals(user))
            {
                jobs.add(id);
            }
        }
        return jobs;
    }

    public List getUserReleaseStationJobs(String userName, int start, int max)
    {
        List jobs = new ArrayList();
        for (Iterator i = jobIds(userName).iterator(); i.hasNext();)
        {
            String id = (String) i.next();
            String p = "job." + id;
            HeldPrintJob j = new HeldPrintJob();
            j.printJobId = Long.parseLong(id);
            j.documentName = get(p + ".document");
            j.pages = (int) number(p + ".pages");
            j.formattedCost = formatCost(number(p + ".cost"));
            String[] hm = StringUtils.split(get(p + ".time"), ':');
            Calendar c = Calendar.getInstance();
            if (hm.length == 2)
            {
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
                c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
                c.set(Calendar.SECOND, 0);
            }
            j.time = c.getTime();
            j.printedByUser = userName;
            j.clientMachine = get(p + ".client");
            jobs.add(j);
        }
        return page(jobs, start, max);
    }

    /** @return false when the user is restricted and the balance is below the amount. */
    private boolean canPay(String user, double amount)
    {
        return !flag("user." + user + ".restricted") || number("user." + user + ".balance") + 0.0001 >= amount;
    }

    /** @return true when released; false (nothing done) when a restricted user cannot pay. */
    private boolean releaseJob(String user, String id)
    {
        String p = "job." + id;
        double cost = number(p + ".cost");
        if (!canPay(user, cost))
        {
            return false;
        }
        double balance = charge("user." + user, cost);
        _server.print("Released job " + id + " '" + get(p + ".document") + "' (" + get(p + ".pages") + " pages) for "
                + user + ": charged " + money(cost) + ", new balance " + money(balance));
        removeJob(id);
        return true;
    }

    private void removeJob(String id)
    {
        for (Iterator i = new ArrayList(_data.keySet()).iterator(); i.hasNext();)
        {
            String key = (String) i.next();
            if (key.startsWith("job." + id + "."))
            {
                _data.remove(key);
            }
        }
    }

    /** Releases the user's jobs in order; with allOrNothing none unless the user can pay for all. */
    private int releaseJobs(String user, boolean allOrNothing)
    {
        List ids = jobIds(user);
        double total = 0;
        for (Iterator i = ids.iterator(); i.hasNext();)
        {
            total += number("job." + i.next() + ".cost");
        }
        if (allOrNothing && !canPay(user, total))
        {
            return -1;
        }
        int released = 0;
        for (Iterator i = ids.iterator(); i.hasNext();)
        {
            released += releaseJob(user, (String) i.next()) ? 1 : 0;
        }
        return released;
    }

    public Hashtable releaseReleaseStationJob(String userName, long printJobId)
    {
        String id = String.valueOf(printJobId);
        if (!jobIds(userName).contains(id))
        {
            return status("FAILED", "The print job " + id + " is not held for " + userName + ".");
        }
        if (!releaseJob(userName, id))
        {
            _server.print("Release of job " + id + " for " + userName + ": NO_CREDIT");
            return status("NO_CREDIT", "Insufficient credit.");
        }
        return status("SUCCESS", "");
    }

    public Hashtable releaseAllReleaseStationJobs(String userName)
    {
        int released = releaseJobs(userName, true);
        if (released < 0)
        {
            _server.print("Release of all jobs for " + userName + ": NO_CREDIT");
            return status("NO_CREDIT", "Insufficient credit.");
        }
        Hashtable h = status("SUCCESS", "");
        h.put("jobsReleased", Integer.valueOf(released));
        return h;
    }

    public void cancelReleaseStationJob(String userName, long printJobId)
    {
        String id = String.valueOf(printJobId);
        if (!jobIds(userName).contains(id))
        {
            throw new IllegalArgumentException("The print job " + id + " is not held for " + userName + ".");
        }
        _server.print("Cancelled job " + id + " '" + get("job." + id + ".document") + "' for " + userName
                + " (not charged)");
        removeJob(id);
    }
}
