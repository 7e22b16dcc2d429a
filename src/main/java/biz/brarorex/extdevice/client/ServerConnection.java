/*
 * Implements a blocking request/reply client over one TCP socket using Java serialization. The
 * constructor opens the socket and both object streams. Each public operation boxes its arguments
 * into an Object array and goes through the synchronized call method, which writes the method name
 * and the arguments, then reads a boolean flag and one object. A false flag turns that object into
 * the message of a ConnectionException. The nested Serializable types travel as arguments or
 * results; JobDetails gathers a session's copy, scan and fax pages before
 * completeDeviceTransaction sends it.
 */
package biz.brarorex.extdevice.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The client of the application server's binary port. One TCP connection per instance; each call
 * writes the method name and its argument array with Java serialization and reads back a success
 * flag followed by the result, or by the server's error text. Calls on one connection run one at
 * a time.
 */
public class ServerConnection
{
    private static final Logger logger = Logger.getLogger(ServerConnection.class);

    /**
     * Host and port are kept only so duplicate can open an independent connection to the same
     * server.
     */
    private final String _host;
    private final int _port;
    private final Socket _socket;
    /**
     * Both streams are shared by every call on this instance; they are touched only inside the
     * synchronized call method, after construction.
     */
    private final ObjectOutputStream _out;
    private final ObjectInputStream _in;

    /**
     * Opens the connection.
     *
     * @throws ConnectionException (a network error) when the server cannot be reached.
     */
    public ServerConnection(String host, int port)
    {
        _host = host;
        _port = port;
        // The socket is held in a local until the streams exist. If building or flushing the
        // output stream fails after the connect, the catch still closes it. If the Socket
        // constructor itself fails, it stays null and closeQuietly skips it.
        Socket socket = null;
        try
        {
            socket = new Socket(host, port);
            _out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // The stream header is flushed first: the server's input stream waits for it.
            _out.flush();
            // The ObjectInputStream constructor reads the server's stream header, so it blocks
            // until the server has written its own.
            _in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
        }
        catch (IOException e)
        {
            closeQuietly(socket);
            // The IOException is kept as the cause, so isNetworkError reports true for a failed
            // connect.
            throw new ConnectionException("Unable to connect to server " + host + ":" + port + ". "
                    + e.getMessage(), e);
        }
        // The final field is assigned only after the streams are built; on failure the constructor
        // throws and no instance exists.
        _socket = socket;
        if (logger.isDebugEnabled())
        {
            logger.debug("Connected to " + host + ":" + port);
        }
    }

    /**
     * @return a second connection to the same server.
     */
    public ServerConnection duplicate()
    {
        // Opens a new socket with its own streams and shares nothing with this one, so calls on
        // the two can run in parallel. It fails with ConnectionException just as the constructor
        // does.
        return new ServerConnection(_host, _port);
    }

    public void close()
    {
        // Only the socket is closed; closing it also closes its streams. Any later call fails with
        // an IOException that is wrapped as a network-error ConnectionException.
        closeQuietly(_socket);
    }

    /**
     * Accepts null for the constructor's failure path and swallows close errors, so close never
     * throws.
     */
    private static void closeQuietly(Socket socket)
    {
        try
        {
            if (socket != null)
            {
                socket.close();
            }
        }
        catch (IOException e)
        {
            // ignore
        }
    }

    /**
     * Synchronized so that one request and its reply finish before the next request starts.
     * Without the lock, two threads could interleave their writes, or one could read the other's
     * reply. The result comes back as a plain Object for the caller to cast, so a reply of the
     * wrong type surfaces as a ClassCastException rather than a ConnectionException.
     */
    private synchronized Object call(String method, Object[] args)
    {
        boolean ok;
        Object result;
        try
        {
            // Reset so objects sent earlier (e.g. a JobDetails that has grown since) go in full.
            _out.reset();
            _out.writeObject(method);
            _out.writeObject(args);
            // The buffered request must be pushed out here; otherwise the bytes could sit in the
            // BufferedOutputStream while the next read waits for a reply that never comes.
            _out.flush();
            // The reply is read as the flag first and then one object, in the order the server
            // writes them.
            ok = _in.readBoolean();
            result = _in.readObject();
        }
        catch (IOException e)
        {
            // A network or stream failure keeps the IOException as cause, so isNetworkError is
            // true.
            throw new ConnectionException("Error communicating with the server (" + method + "). " + e, e);
        }
        catch (ClassNotFoundException e)
        {
            // A reply holding a class unknown here keeps a ClassNotFoundException as cause, so
            // isNetworkError is false even though the read failed.
            throw new ConnectionException("Unexpected reply from the server (" + method + "). " + e, e);
        }
        // On a false flag the reply object is cast to String as the server's error text. The
        // exception has no cause, so isNetworkError is false.
        if (!ok)
        {
            throw new ConnectionException((String) result);
        }
        return result;
    }

    // ~ Device registration, configuration and status

    /**
     * @return deviceId, or errorCode (e.g. DUPLICATE_NAME, INVALID_TYPE) and errorMessage.
     */
    public Hashtable registerDevice(String deviceName, String deviceType)
    {
        return (Hashtable) call("registerDevice", new Object[] {deviceName, deviceType});
    }

    public Hashtable getAllGlobalConfig()
    {
        // A zero-length array is still sent, so the request always has the same two-object shape.
        return (Hashtable) call("getAllGlobalConfig", new Object[0]);
    }

    public Hashtable getAllDeviceConfig()
    {
        return (Hashtable) call("getAllDeviceConfig", new Object[0]);
    }

    public Hashtable getAllDeviceMessages()
    {
        return (Hashtable) call("getAllDeviceMessages", new Object[0]);
    }

    public void setDeviceConfigs(Hashtable configs)
    {
        call("setDeviceConfigs", new Object[] {configs});
    }

    public void setDeviceMessages(Hashtable messages)
    {
        call("setDeviceMessages", new Object[] {messages});
    }

    /**
     * @return the time stamp of the last change of the device's configuration.
     */
    public String updateDeviceStatus(boolean inUse, boolean inError, String statusDescription)
    {
        // The primitives are boxed because the arguments travel in an Object array; the server's
        // reply is cast to String.
        return (String) call("updateDeviceStatus", new Object[] {Boolean.valueOf(inUse),
                Boolean.valueOf(inError), statusDescription});
    }

    public void writeApplicationLog(String level, String message)
    {
        call("writeApplicationLog", new Object[] {level, message});
    }

    // ~ Authentication (results hold status, statusMessage, userName, autoReleasedJobs)

    public Hashtable authenticateUserWithPassword(String userName, String password)
    {
        return (Hashtable) call("authenticateUserWithPassword", new Object[] {userName, password});
    }

    public Hashtable authenticateUserWithID(String idNumber, String pin)
    {
        return (Hashtable) call("authenticateUserWithID", new Object[] {idNumber, pin});
    }

    public Hashtable authenticateUserWithCard(String cardNumber, String pin)
    {
        return (Hashtable) call("authenticateUserWithCard", new Object[] {cardNumber, pin});
    }

    public Hashtable resetUserIDPin(String idNumber, String pin)
    {
        return (Hashtable) call("resetUserIDPin", new Object[] {idNumber, pin});
    }

    public Hashtable resetUserCardPin(String cardNumber, String pin)
    {
        return (Hashtable) call("resetUserCardPin", new Object[] {cardNumber, pin});
    }

    /**
     * @return "SUCCESS" when the card is now the user's, another status otherwise.
     */
    public String associateCardNoWithUserWithPassword(String userName, String password, String cardNumber)
    {
        // The server's status comes back as a plain String; compare it with "SUCCESS" to test for
        // success.
        return (String) call("associateCardNoWithUserWithPassword",
                new Object[] {userName, password, cardNumber});
    }

    public UserDetails getUserDetails(String userName)
    {
        return (UserDetails) call("getUserDetails", new Object[] {userName});
    }

    // ~ Shared accounts

    /**
     * @return a modifiable list of {@link SharedAccount}.
     */
    public List getUserSharedAccounts(String userName, boolean enabledOnly, int start, int max)
    {
        // Start and max are boxed and passed to the server unchanged.
        return (List) call("getUserSharedAccounts", new Object[] {userName, Boolean.valueOf(enabledOnly),
                Integer.valueOf(start), Integer.valueOf(max)});
    }

    /**
     * @return a modifiable list of the {@link SharedAccount}s whose name contains (or, with
     *         exactMatch, is) the search text.
     */
    public List searchUserSharedAccounts(String userName, boolean enabledOnly, String searchText,
            boolean exactMatch, int start, int max)
    {
        return (List) call("searchUserSharedAccounts", new Object[] {userName, Boolean.valueOf(enabledOnly),
                searchText, Boolean.valueOf(exactMatch), Integer.valueOf(start), Integer.valueOf(max)});
    }

    /**
     * @return the account, or null when the user has no account with that id.
     */
    public SharedAccount getSharedAccountById(String userName, String sharedAccountId)
    {
        return (SharedAccount) call("getSharedAccountById", new Object[] {userName, sharedAccountId});
    }

    /**
     * @return the account, or null when the user has no account with that code.
     */
    public SharedAccount getSharedAccountByFullCode(String userName, String code)
    {
        return (SharedAccount) call("getSharedAccountByFullCode", new Object[] {userName, code});
    }

    // ~ Copier, scanner and fax transactions

    /**
     * @param sharedAccountId empty for the user's personal account.
     */
    public DeviceTransactionDetails beginDeviceTransaction(String userName, String sharedAccountId)
    {
        return (DeviceTransactionDetails) call("beginDeviceTransaction",
                new Object[] {userName, sharedAccountId});
    }

    /**
     * Charges the job to the transaction's account and closes the transaction.
     *
     * @param cost the amount to charge, or negative to have the server work it out from the job.
     * @throws ConnectionException "Unknown escrow transaction" when the transaction is not open.
     */
    public void completeDeviceTransaction(long transactionId, double cost, JobDetails job,
            String comment, Hashtable attributes)
    {
        // The job is serialized in the state it has at this moment; pages appended to it
        // afterwards are not part of this charge. A negative cost is passed through unchanged.
        call("completeDeviceTransaction", new Object[] {Long.valueOf(transactionId), Double.valueOf(cost), job,
                comment, attributes});
    }

    /**
     * @return a map of {@link PriceLine} to Double page cost, for the given lines the server prices.
     */
    public Map calculateCopierPageCosts(String userName, Collection priceLines)
    {
        // The collection is copied into an ArrayList, so the server receives a plain serializable
        // list whatever Collection type the caller passed in. The reply map is keyed by PriceLine,
        // so looking up a line relies on PriceLine.equals and hashCode.
        return (Map) call("calculateCopierPageCosts", new Object[] {userName, new ArrayList(priceLines)});
    }

    public double calculateCopierPageCost(String userName, String paperSize, boolean grayScale, boolean duplex)
    {
        // The reply is unboxed, so a null result would raise a NullPointerException. Note that
        // grayScale comes before duplex here, unlike in the PriceLine constructor.
        return ((Double) call("calculateCopierPageCost", new Object[] {userName, paperSize,
                Boolean.valueOf(grayScale), Boolean.valueOf(duplex)})).doubleValue();
    }

    public ScanCostModel getScanCostModel(String userName)
    {
        return (ScanCostModel) call("getScanCostModel", new Object[] {userName});
    }

    public FaxCostModel getFaxCostModel(String userName)
    {
        return (FaxCostModel) call("getFaxCostModel", new Object[] {userName});
    }

    // ~ Print release station

    /**
     * @return a list of {@link HeldPrintJob}; start and max of -1 for all.
     */
    public List getUserReleaseStationJobs(String userName, int start, int max)
    {
        // Start and max are passed through as given, including -1 for all jobs.
        return (List) call("getUserReleaseStationJobs", new Object[] {userName, Integer.valueOf(start),
                Integer.valueOf(max)});
    }

    public Hashtable releaseReleaseStationJob(String userName, long printJobId)
    {
        // The job id is boxed as a Long to travel in the argument array.
        return (Hashtable) call("releaseReleaseStationJob", new Object[] {userName, Long.valueOf(printJobId)});
    }

    /**
     * @return status (and jobsReleased, an Integer, on SUCCESS).
     */
    public Hashtable releaseAllReleaseStationJobs(String userName)
    {
        return (Hashtable) call("releaseAllReleaseStationJobs", new Object[] {userName});
    }

    public void cancelReleaseStationJob(String userName, long printJobId)
    {
        call("cancelReleaseStationJob", new Object[] {userName, Long.valueOf(printJobId)});
    }

    // ~ Nested types

    /**
     * A failed call: the server's error text, or a network error (the cause is an IOException).
     */
    public static class ConnectionException extends ClientException
    {
        /**
         * Used for server-reported errors; with no cause, isNetworkError is false.
         */
        public ConnectionException(String message)
        {
            super(message);
        }

        public ConnectionException(String message, Throwable cause)
        {
            super(message, cause);
        }

        /**
         * True when the cause is an IOException or any subclass, such as a SocketException. Server
         * errors and a ClassNotFoundException give false.
         */
        public boolean isNetworkError()
        {
            return getCause() instanceof IOException;
        }
    }

    public static class UserDetails implements Serializable
    {
        /**
         * This value must match the class on the server side. A mismatch makes deserialization
         * throw InvalidClassException, an IOException, which call reports as a network error.
         */
        private static final long serialVersionUID = 1L;

        public String userName;
        public String fullName;
        public String emailAddress;
        public double balance;
        public boolean restricted;
        public boolean canColorCopy;
        public boolean canChargePersonal;
        public boolean canChargeSharedFromList;
        public boolean canChargeSharedWithCode;
        /** The id of the shared account every session is charged to, or blank. */
        public String autoChargeToSharedWithId;
        public SharedAccount defaultSharedAccount;

        /**
         * @return true when the user chooses the account to charge (so can go back to choose again).
         */
        public boolean hasCopyAccountSelectChoices()
        {
            // A blank id means no fixed charge account; for example, "  " trims to empty. With
            // canChargeSharedFromList true the result is then true. Any non-blank id such as "42"
            // gives false, and canChargePersonal never counts.
            return (autoChargeToSharedWithId == null || autoChargeToSharedWithId.trim().length() == 0)
                    && (canChargeSharedFromList || canChargeSharedWithCode);
        }

        public String toString()
        {
            // fullName, emailAddress and defaultSharedAccount are left out of the text.
            return new ToStringBuilder("UserDetails")
                    .append("user-name", userName)
                    .append("balance", balance)
                    .append("restricted", restricted)
                    .append("color", canColorCopy)
                    .append("personal", canChargePersonal)
                    .append("shared-list", canChargeSharedFromList)
                    .append("shared-code", canChargeSharedWithCode)
                    .append("auto-charge", autoChargeToSharedWithId)
                    .toString();
        }
    }

    public static class SharedAccount implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public String sharedAccountId;
        public String name;
        public boolean enabled;

        public String getFullAccountName()
        {
            // Returns just the name, with no parent or code added.
            return name;
        }

        public String getFullAccountNameWithDisabledIndicator()
        {
            // A disabled account gets the suffix; for example, "Sales" becomes "Sales (disabled)".
            // A null name gives "null (disabled)".
            return enabled ? name : name + " (disabled)";
        }

        public String toString()
        {
            return new ToStringBuilder("SharedAccount")
                    .append("id", sharedAccountId)
                    .append("name", name)
                    .append("enabled", enabled)
                    .toString();
        }
    }

    public static class DeviceTransactionDetails implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /** SUCCESS, NO_CREDIT or another failure status. */
        public String status;
        public String statusMessage;
        public long transactionId;
        public String userName;
        /** Empty for the user's personal account. */
        public String sharedAccountId;
        public double balance;
        /** Negative when the credit is unlimited. */
        public double availableCredit;

        public boolean isSuccess()
        {
            // The comparison is exact and case-sensitive, and a null status gives false.
            return "SUCCESS".equals(status);
        }

        public String toString()
        {
            return new ToStringBuilder("DeviceTransactionDetails")
                    .append("status", status)
                    .append("id", transactionId)
                    .append("user", userName)
                    .append("shared-account", sharedAccountId)
                    .append("balance", balance)
                    .append("available-credit", availableCredit)
                    .toString();
        }
    }

    /**
     * A copy, scan or fax price line: paper size, duplex and grayscale.
     */
    public static class PriceLine implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * The fields are final, so the hash stays fixed while a PriceLine is a key in the map
         * returned by calculateCopierPageCosts.
         */
        private final String _paperSize;
        private final boolean _duplex;
        private final boolean _grayScale;

        public PriceLine(String paperSize, boolean duplex, boolean grayScale)
        {
            _paperSize = paperSize;
            _duplex = duplex;
            _grayScale = grayScale;
        }

        public String getPaperSize()
        {
            return _paperSize;
        }

        public boolean isDuplex()
        {
            return _duplex;
        }

        public boolean isGrayScale()
        {
            return _grayScale;
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof PriceLine))
            {
                return false;
            }
            PriceLine pl = (PriceLine) o;
            // String.valueOf turns a null paper size into "null", so two lines with null sizes
            // compare equal without a NullPointerException.
            return String.valueOf(_paperSize).equals(String.valueOf(pl._paperSize))
                    && _duplex == pl._duplex && _grayScale == pl._grayScale;
        }

        public int hashCode()
        {
            // The hash is the size's hash times 4, plus 2 for duplex and 1 for grayscale, so the
            // four flag combinations of one size get distinct values. For example, duplex
            // grayscale gives h*4+3. It uses the same fields as equals, so the two stay
            // consistent.
            return String.valueOf(_paperSize).hashCode() * 4 + (_duplex ? 2 : 0) + (_grayScale ? 1 : 0);
        }

        public String toString()
        {
            return new ToStringBuilder("PriceLine")
                    .append("paper-size", _paperSize)
                    .append("duplex", _duplex)
                    .append("grayscale", _grayScale)
                    .toString();
        }
    }

    public static class CopyDetails implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final PriceLine _priceLine;
        private final int _pages;

        public CopyDetails(String paperSize, boolean duplex, boolean grayScale, int pages)
        {
            // This builds a fresh PriceLine; the argument order here is duplex, then grayScale.
            this(new PriceLine(paperSize, duplex, grayScale), pages);
        }

        /**
         * Lets JobDetails build a merged entry that reuses an existing PriceLine instance.
         */
        private CopyDetails(PriceLine priceLine, int pages)
        {
            _priceLine = priceLine;
            _pages = pages;
        }

        public PriceLine getPriceLine()
        {
            return _priceLine;
        }

        public String getPaperSize()
        {
            return _priceLine.getPaperSize();
        }

        public boolean isDuplex()
        {
            return _priceLine.isDuplex();
        }

        public boolean isGrayScale()
        {
            return _priceLine.isGrayScale();
        }

        public int getPages()
        {
            return _pages;
        }

        public String toString()
        {
            return new ToStringBuilder("CopyDetails")
                    .append("price-line", _priceLine)
                    .append("pages", _pages)
                    .toString();
        }
    }

    public static class ScanJobDetails implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final String _description;
        private final int _pages;

        public ScanJobDetails(String description, int pages)
        {
            _description = description;
            _pages = pages;
        }

        public int getPages()
        {
            return _pages;
        }

        public String toString()
        {
            return new ToStringBuilder("ScanJobDetails")
                    .append("description", _description)
                    .append("pages", _pages)
                    .toString();
        }
    }

    public static class FaxJobDetails implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final String _description;
        private final int _pages;

        public FaxJobDetails(String description, int pages)
        {
            _description = description;
            _pages = pages;
        }

        public int getPages()
        {
            return _pages;
        }

        public String toString()
        {
            return new ToStringBuilder("FaxJobDetails")
                    .append("description", _description)
                    .append("pages", _pages)
                    .toString();
        }
    }

    /**
     * The copies (one entry per price line), scans and faxes of a session.
     */
    public static class JobDetails implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * These lists hold CopyDetails, ScanJobDetails and FaxJobDetails. All access goes through
         * methods synchronized on this instance.
         */
        private final List _copies = new ArrayList();
        private final List _scans = new ArrayList();
        private final List _faxes = new ArrayList();

        public synchronized void clear()
        {
            _copies.clear();
            _scans.clear();
            _faxes.clear();
        }

        /**
         * Adds the pages to the entry of the same price line. Entries are replaced, never changed,
         * so a caller may keep the CopyDetails it passed in.
         */
        public synchronized void appendCopyDetails(CopyDetails copy)
        {
            addCopyPages(copy.getPriceLine(), copy.getPages());
        }

        public synchronized void subtractCopyDetails(CopyDetails copy)
        {
            // The pages are merged as a negative count. If the total drops to zero or below, the
            // entry is removed instead of being kept with a negative value; for example, 3 pages
            // minus 5 leaves no entry.
            addCopyPages(copy.getPriceLine(), -copy.getPages());
        }

        /**
         * Not synchronized itself; it relies on the lock already held by the two public callers.
         * For example, with an entry of A4 duplex mono at 3 pages, adding 2 of the same line
         * removes it and adds a new entry of 5 pages at the end. A merged line therefore moves to
         * the end of the list.
         */
        private void addCopyPages(PriceLine priceLine, int pages)
        {
            for (int i = 0; i < _copies.size(); i++)
            {
                CopyDetails cd = (CopyDetails) _copies.get(i);
                if (cd.getPriceLine().equals(priceLine))
                {
                    pages += cd.getPages();
                    _copies.remove(i);
                    // Stopping at the first match is enough because merging keeps at most one
                    // entry per price line.
                    break;
                }
            }
            // A total of zero or less adds nothing. So a 0-page CopyDetails with no existing entry
            // leaves the list unchanged.
            if (pages > 0)
            {
                _copies.add(new CopyDetails(priceLine, pages));
            }
        }

        public synchronized void appendScanDetails(ScanJobDetails scan)
        {
            _scans.add(scan);
        }

        public synchronized void appendFaxDetails(FaxJobDetails fax)
        {
            _faxes.add(fax);
        }

        /** @return a copy of the list of {@link CopyDetails}. */
        public synchronized List getCopies()
        {
            // Callers get a snapshot they can iterate without the lock. Its CopyDetails cannot
            // change, since entries are replaced rather than modified.
            return new ArrayList(_copies);
        }

        /** @return a copy of the list of {@link ScanJobDetails}. */
        public synchronized List getScans()
        {
            return new ArrayList(_scans);
        }

        /** @return a copy of the list of {@link FaxJobDetails}. */
        public synchronized List getFaxes()
        {
            return new ArrayList(_faxes);
        }

        public int getTotalPages()
        {
            // Adds up the three static counters applied to this instance; each one sums its own
            // copied list.
            return getNumPagesCopies(this) + getNumPagesScans(this) + getNumPagesFaxes(this);
        }

        public static boolean isEmpty(JobDetails job)
        {
            // Both a null job and a job whose entries add up to 0 pages count as empty.
            return job == null || job.getTotalPages() == 0;
        }

        public static int getNumPagesCopies(JobDetails job)
        {
            // A null job counts as 0 pages; the same holds for scans and faxes below.
            int pages = 0;
            if (job != null)
            {
                for (Iterator i = job.getCopies().iterator(); i.hasNext();)
                {
                    pages += ((CopyDetails) i.next()).getPages();
                }
            }
            return pages;
        }

        public static int getNumPagesScans(JobDetails job)
        {
            int pages = 0;
            if (job != null)
            {
                for (Iterator i = job.getScans().iterator(); i.hasNext();)
                {
                    pages += ((ScanJobDetails) i.next()).getPages();
                }
            }
            return pages;
        }

        public static int getNumPagesFaxes(JobDetails job)
        {
            int pages = 0;
            if (job != null)
            {
                for (Iterator i = job.getFaxes().iterator(); i.hasNext();)
                {
                    pages += ((FaxJobDetails) i.next()).getPages();
                }
            }
            return pages;
        }

        public synchronized String toString()
        {
            // Synchronized so the lists cannot change while they are printed.
            return new ToStringBuilder("JobDetails")
                    .append("copies", _copies)
                    .append("scans", _scans)
                    .append("faxes", _faxes)
                    .toString();
        }
    }

    /**
     * Scan pricing: a cost per page.
     */
    public static class ScanCostModel implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final double _pageCost;

        public ScanCostModel(double pageCost)
        {
            _pageCost = pageCost;
        }

        public double calculateCost(int pages)
        {
            // For example, 4 pages at 0.05 gives about 0.20. A negative page count gives a
            // negative cost.
            return pages * _pageCost;
        }

        public double calculateCost(ScanJobDetails scan)
        {
            return calculateCost(scan.getPages());
        }
    }

    /**
     * Fax pricing: a cost per page.
     */
    public static class FaxCostModel implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final double _pageCost;

        public FaxCostModel(double pageCost)
        {
            _pageCost = pageCost;
        }

        public double calculateCost(int pages)
        {
            // Plain multiplication with no rounding, minimum charge or page limit.
            return pages * _pageCost;
        }

        public double calculateCost(FaxJobDetails fax)
        {
            return calculateCost(fax.getPages());
        }
    }

    public static class HeldPrintJob implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * This id is what releaseReleaseStationJob and cancelReleaseStationJob take to name the
         * job.
         */
        public long printJobId;
        public String documentName;
        public int pages;
        public String formattedCost;
        public Date time;
        public String printedByUser;
        public String clientMachine;

        public String toString()
        {
            return new ToStringBuilder("HeldPrintJob")
                    .append("id", printJobId)
                    .append("document", documentName)
                    .append("pages", pages)
                    .append("cost", formattedCost)
                    .toString();
        }
    }

    /**
     * The private constructor limits instances to the three constants, so they can be compared by
     * identity. The class does not implement Serializable, so its instances cannot travel in a
     * call's arguments.
     */
    public static final class JobType
    {
        public static final JobType COPY = new JobType("COPY");
        public static final JobType SCAN = new JobType("SCAN");
        public static final JobType FAX = new JobType("FAX");

        private final String _name;

        private JobType(String name)
        {
            _name = name;
        }

        public String toString()
        {
            return _name;
        }
    }
}
