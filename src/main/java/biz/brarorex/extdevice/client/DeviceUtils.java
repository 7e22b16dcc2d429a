package biz.brarorex.extdevice.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import biz.brarorex.extdevice.client.ServerConnection.CopyDetails;
import biz.brarorex.extdevice.client.ServerConnection.DeviceTransactionDetails;
import biz.brarorex.extdevice.client.ServerConnection.FaxCostModel;
import biz.brarorex.extdevice.client.ServerConnection.FaxJobDetails;
import biz.brarorex.extdevice.client.ServerConnection.JobDetails;
import biz.brarorex.extdevice.client.ServerConnection.PriceLine;
import biz.brarorex.extdevice.client.ServerConnection.ScanCostModel;
import biz.brarorex.extdevice.client.ServerConnection.ScanJobDetails;

public class DeviceUtils {
    private static final Logger logger = Logger.getLogger(DeviceUtils.class);

    public static final String PAPERSIZE_A4 = "A4";
    public static final String PAPERSIZE_A3 = "A3";
    public static final String PAPERSIZE_LETTER = "LETTER";
    public static final String PAPERSIZE_TABLOID = "TABLOID";


    /**
     * A response class indicating if the user has available credit
     * for copying, scanning and faxing.
     */
    public static class CreditRemainingResponse {
        final boolean _validTransaction;
        final double _balance;
        final double _creditRemaining;
        final double _jobCost;
        final int _totalPages;
        final double _minCopyPageCost;
        final double _minScanPageCost;
        final double _minFaxPageCost;
        final boolean _costOverrun;

        /**
         * Only the factory code in this class builds responses. All fields are fixed at
         * construction.
         */
        private CreditRemainingResponse(
                boolean validTransaction,
                double balance,
                double creditRemaining,
                double jobCost,
                int totalPages,
                double minCopyPageCost,
                double minScanPageCost,
                double minFaxPageCost,
                boolean costOverrun) {
            _validTransaction = validTransaction;
            _balance = balance;
            _creditRemaining = creditRemaining;
            _jobCost = jobCost;
            _totalPages = totalPages;
            _minCopyPageCost = minCopyPageCost;
            _minScanPageCost = minScanPageCost;
            _minFaxPageCost = minFaxPageCost;
            _costOverrun = costOverrun;
        }

        /**
         * All figures are zero. Callers must test hasValidTransaction before trusting any of them.
         */
        private static CreditRemainingResponse createInvalidTransResponse() {
            return new CreditRemainingResponse(
                    false,
                    0, // balance
                    0, // credit remaining
                    0, // job cost
                    0, // total pages
                    0, // min copy page cost
                    0, // min scan page cost
                    0, // min fax page cost
                    false); // cost overrun
        }

        /**
         * @return true if the copier transaction is valid.
         * @see #hasValidTransaction()
         */
        public boolean hasValidCopierTransaction() {
            return _validTransaction;
        }

        public boolean hasValidTransaction() {
            return _validTransaction;
        }

        public double getBalance() {
            return _balance;
        }

        /**
         * Is there enough funds remaining to continue copying?
         * @return  true if there is credit to continue copying.
         */
        public boolean hasCreditForMoreCopying() {
            // An invalid transaction is checked first so that its zeroed figures are never read as
            // free or unlimited.
            if (!_validTransaction) {
                return false;
            }

            // Unlimited balance, allow
            if (_creditRemaining < 0) {
                logger.debug("Unlimited balance, allow");
                return true;
            }
            // Overrun is tested before the free-copy check, so once the job has overrun, even free
            // copying is refused.
            if (_costOverrun) {
                // Cost overrun, stop copying
                logger.debug("Cost overrun, stop copying.");
                return false;
            }
            if (_minCopyPageCost <= 0) {
                // Copying is free, allow.
                logger.debug("Copying is free, allow.");
                return true;
            }

            // We know we have credit remaining and copying isn't free...

            // Add a small threshold to credit remaining to allow for rounding errors
            final double FINANCIAL_TOLERANCE = 0.0001;

            // With credit 0.09995 and a minimum page cost of 0.10, the sum 0.10005 is not below
            // 0.10, so copying is allowed.
            if (_creditRemaining + FINANCIAL_TOLERANCE < _minCopyPageCost) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Not enough credit to continue copying."
                            + " Credit remaining: " + _creditRemaining
                            + " Job Cost: " + _jobCost
                            + " Min copy page cost: " + _minCopyPageCost);
                }
                return false;
            }
            return true;
        }

        /**
         * Is there enough funds remaining to continue scanning?
         * @return  true if there is credit to continue scanning.
         */
        public boolean hasCreditForMoreScanning() {
            if (!_validTransaction) {
                return false;
            }

            // Unlimited balance, allow
            if (_creditRemaining < 0) {
                logger.debug("Unlimited balance, allow");
                return true;
            }
            if (_costOverrun) {
                // Cost overrun, stop scanning
                logger.debug("Cost overrun, stop scanning.");
                return false;
            }
            if (_minScanPageCost <= 0) {
                // Scanning is free, allow.
                logger.debug("Scanning is free, allow.");
                return true;
            }

            // This tolerance matches the copying check. A minimum cost within 0.0001 of the
            // remaining credit still passes.
            if (_creditRemaining + 0.0001 < _minScanPageCost) {
                if (logger.isDebugEnabled()) {
                    logger.debug("No enough credit to continue scanning."
                            + " Credit remaining: " + _creditRemaining
                            + " Job Cost: " + _jobCost
                            + " Min scan page cost: " + _minScanPageCost);
                }
                return false;
            }

            return true;
        }

        /**
         * Is there enough funds remaining to continue faxing?
         * @return  true if there is credit to continue faxing.
         */
        public boolean hasCreditForMoreFaxing() {
            if (!_validTransaction) {
                return false;
            }

            // Unlimited balance, allow
            if (_creditRemaining < 0) {
                logger.debug("Unlimited balance, allow");
                return true;
            }
            if (_costOverrun) {
                // Cost overrun, stop faxing
                logger.debug("Cost overrun, stop faxing.");
                return false;
            }
            if (_minFaxPageCost <= 0) {
                // Faxing is free, allow.
                logger.debug("Faxing is free, allow.");
                return true;
            }

            if (_creditRemaining + 0.0001 < _minFaxPageCost) {
                if (logger.isDebugEnabled()) {
                    logger.debug("No enough credit to continue scanning."
                            + " Credit remaining: " + _creditRemaining
                            + " Job Cost: " + _jobCost
                            + " Min fax page cost: " + _minFaxPageCost);
                }
                return false;
            }

            return true;
        }

        /**
         * Is there enough funds remaining to continue the specified job type?
         * @param jobType the type of job to query for.
         * @return true if there is credit to continue the specified job type.
         */
        public boolean hasCreditForMore(ServerConnection.JobType jobType) {
            // A null or unrecognised job type falls through and is refused.
            if (ServerConnection.JobType.COPY == jobType) {
                return hasCreditForMoreCopying();
            } else if (ServerConnection.JobType.SCAN == jobType) {
                return hasCreditForMoreScanning();
            } else if (ServerConnection.JobType.FAX == jobType) {
                return hasCreditForMoreFaxing();
            }
            // Unknown job type... reject it.
            return false;
        }

        public boolean isCostOverrun() {
            return _costOverrun;
        }

        public double getCreditRemaining() {
            return _creditRemaining;
        }

        public double getJobCost() {
            return _jobCost;
        }

        /**
         * @return the total pages of the job
         * @see #getTotalPages()
         */
        public int getPagesCopied() {
            return _totalPages;
        }

        /**
         * @return the total pages of the job
         */
        public int getTotalPages() {
            return _totalPages;
        }

        /**
         * @return the minimum cost of a single copied page.
         */
        public double getMinCopyPageCost() {
            return _minCopyPageCost;
        }

        public String toString() {
            return new ToStringBuilder("CreditRemaining")
                    .append("valid-txn", _validTransaction)
                    .append("credit-remaining", _creditRemaining)
                    .append("balance", _balance)
                    .append("job-cost", _jobCost)
                    .append("total-pages", _totalPages)
                    .append("min-copy-page-cost", _minCopyPageCost)
                    .append("min-scan-page-cost",_minScanPageCost)
                    .append("min-fax-page-cost", _minFaxPageCost)
                    .append("cost-overrun", _costOverrun)
                    .toString();
        }
    }

    /**
     * Calculates the current remaining credit available based on an
     * initial transaction and a list of copy/scan/fax costs. This is generic
     * utility method that relies on device-implementors providing copy/scan/fax costs
     * for the particular copier that is being used.
     *
     * @param txnDetails  the details of the device transaction.
     * @param copyCosts used to calculate copy costs. If null, the copy job/costs are ignored.
     * @param scanCosts used to calculate scanning job costs. If null, the costs are ignored.
     * @param faxCosts used to calculate faxing job costs. If null, the costs are ignored.
     * @param job the job details to determine costs by. If null, the job costs are ignored.
     * @return a credit remaining response object.
     * @see #buildPriceLineCombinations(java.util.Collection, boolean, boolean)
     */
    public static CreditRemainingResponse getCreditRemaining(
            DeviceTransactionDetails txnDetails,
            Map copyCosts,
            ScanCostModel scanCosts,
            FaxCostModel faxCosts,
            JobDetails job) {
        // A failed transaction yields an all-zero, invalid response, so every hasCreditFor* check
        // returns false. txnDetails itself must be non-null.
        if (!txnDetails.isSuccess()) {
            return CreditRemainingResponse.createInvalidTransResponse();
        }

        double jobCost = 0.0;
        int pages = 0;

        // With no job, the cost and pages stay zero, but the minimum per-page costs are still
        // worked out below.
        if (job != null) {
            jobCost = calculateJobCost(copyCosts, scanCosts, faxCosts, job);
            pages = job.getTotalPages();
        }

        // Work out cost for a single/minimum page
        final double minCopyPageCost = (copyCosts == null) ? 0d : getMinimumPageCopyCost(copyCosts);
        final double minScanPageCost = (scanCosts == null) ? 0d : scanCosts.calculateCost(1);
        final double minFaxPageCost = (faxCosts == null) ? 0d : faxCosts.calculateCost(1);
        // The balance is not clamped and goes negative when the job costs more than the starting
        // balance.
        final double finalBalance = txnDetails.balance - jobCost;
        double creditRemaining;
        boolean costOverrun;
        // A negative available credit means unlimited. It maps to creditRemaining -1, which is the
        // sentinel the hasCreditFor* methods test with "< 0".
        if (txnDetails.availableCredit < 0) {
            // Unlimited balance
            creditRemaining = -1;
            costOverrun = false;
        } else {
            // Overrun is flagged only when the job cost exceeds available credit by more than
            // 0.0001. For example, credit 1.00 and cost 1.00005 is not an overrun, but cost 1.0002
            // is.
            costOverrun = (txnDetails.availableCredit + 0.0001) - jobCost < 0;
            // The value is clamped at zero because a negative value means unlimited credit to the
            // hasCreditFor* checks. Without the clamp, an overspent account would be read as
            // unlimited.
            creditRemaining = Math.max(0, txnDetails.availableCredit - jobCost);
        }

        return new CreditRemainingResponse(
                true, // valid transaction
                finalBalance,
                creditRemaining,
                jobCost,
                pages,
                minCopyPageCost,
                minScanPageCost,
                minFaxPageCost,
                costOverrun
        );
    }

    /**
     * Work out cost for a single/minimum page, assuming copy costs have been
     * set for 1 page (i.e. not x100, x1000 etc).
     *
     * @param priceLineCosts the copy price details.
     * @return the minimum page cost as per the price-lines.
     */
    private static double getMinimumPageCopyCost(Map priceLineCosts) {
        // An empty map yields Double.MAX_VALUE. Unless credit is unlimited, the hasCreditFor*
        // checks then treat every page as unaffordable. Values must be non-null Doubles or the
        // cast and unboxing throw.
        double minPageCost = Double.MAX_VALUE;
        for (Iterator iter = priceLineCosts.values().iterator(); iter.hasNext();) {
            Double cost = (Double) iter.next();
            minPageCost = Math.min(minPageCost, cost.doubleValue());
        }
        return minPageCost;
    }


    /**
     * Calculates the cost of the job given copy / scan / fax costs and associated
     * job to determine costs from.
     *
     * @param copyCosts the copy price details.
     * @param scanCosts the scan models to price the requested scan jobs by.
     * @param faxCosts the fax costs to price the requested fax jobs by.
     * @param job the job to determine costs by.
     * @return the cost of the requested copy/scan job.
     * @see #buildPriceLineCombinations(java.util.Collection, boolean, boolean)
     */
    public static double calculateJobCost(Map copyCosts, ScanCostModel scanCosts, FaxCostModel faxCosts, JobDetails job) {
        double cost = 0;

        // Work out copy costs
        if (copyCosts != null) {
            // Copies in the job are ignored entirely when copyCosts is null. Elements must be
            // CopyDetails.
            for (Iterator iter = job.getCopies().iterator(); iter.hasNext();) {
                // Get each requested copy price-line and look up the underlying
                // cost of printing it.
                CopyDetails copyDetails = (CopyDetails) iter.next();

                // Find the price line in the copy costs and multiply cost
                // by the number of pages to print.
                PriceLine pl = copyDetails.getPriceLine();
                Double plCost = (Double) copyCosts.get(pl);

                // A price line with no configured cost is charged at the cheapest known line
                // rather than failing the whole job.
                if (plCost == null) {
                    double minPageCost = getMinimumPageCopyCost(copyCosts);

                    // Cost not found for the given pricing line: warn and
                    // use the minimum page cost.
                    logger.warn("Unknown cost for: " + pl + " using minimum cost: " + minPageCost);
                    // Pages are multiplied by the cheapest per-page cost, which assumes every
                    // price line is priced per single page.
                    cost += (copyDetails.getPages() * minPageCost);
                } else {
                    cost += (copyDetails.getPages() * plCost.doubleValue());
                }
            }
        }

        // Work out scan costs
        if (scanCosts != null) {
            // Each scan is priced by the model as a whole unit, not per price line.
            for (Iterator iter = job.getScans().iterator(); iter.hasNext(); ) {
                ScanJobDetails scanDetails = (ScanJobDetails) iter.next();
                cost += scanCosts.calculateCost(scanDetails);
                logger.debug(" cost = " + cost
                        + " after increment "
                        + scanCosts.calculateCost(scanDetails));
            }
        }

        if (faxCosts != null) {
            for (Iterator iter = job.getFaxes().iterator(); iter.hasNext(); ) {
                FaxJobDetails faxDetails = (FaxJobDetails) iter.next();
                cost += faxCosts.calculateCost(faxDetails);
                logger.debug(" cost = " + cost
                        + " after increment "
                        + faxCosts.calculateCost(faxDetails));
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Job cost: " + cost
                    + " Job: " + job);
        }

        return cost;
    }

    /**
     * Builds a collection of price-line combinations based on the specified paper sizes.
     *
     * @param paperSizes a list of paper size strings that represent your device.
     * @param grayScaleOnly boolean indicating if the color features are not applicable.
     * @param simplexOnly boolean indicating if the duplexing feature is not applicable
     * @return a collection of {@link PriceLine} object for your device.
     * @see #calculateJobCost(java.util.Map, biz.brarorex.extdevice.client.ServerConnection.ScanCostModel, biz.brarorex.extdevice.client.ServerConnection.FaxCostModel, biz.brarorex.extdevice.client.ServerConnection.JobDetails)
     */
    public static Collection buildPriceLineCombinations(Collection paperSizes, boolean grayScaleOnly, boolean simplexOnly) {
        // The constructor arguments are paper size, duplex and grayscale, in that order.
        List priceLines = new ArrayList();
        for (Iterator paperIter = paperSizes.iterator(); paperIter.hasNext();) {
            String paperSize = (String) paperIter.next();
            // Create color simplex price-line for each paper size.
            priceLines.add(new PriceLine(paperSize, false, false));
        }

        // If duplexing isn't being used, this section is skipped.
        if (!simplexOnly) {
            // Duplex color copy cost
            for (Iterator iter = new ArrayList(priceLines).iterator(); iter.hasNext();) {
                PriceLine pl = (PriceLine) iter.next();
                // Duplex variants copy each existing line's paper size and grayscale flag.
                priceLines.add(new PriceLine(
                        pl.getPaperSize(),
                        true, // duplex
                        pl.isGrayScale()));
            }
        }

        // If color copying isn't being used, this section is skipped.
        if (!grayScaleOnly) {
            // Mono simplex and duplex copy costs (add mono version of simplex and duplex
            // price-lines).
            for (Iterator iter = new ArrayList(priceLines).iterator(); iter.hasNext();) {
                PriceLine pl = (PriceLine) iter.next();
                priceLines.add(new PriceLine(
                        pl.getPaperSize(),
                        pl.isDuplex(),
                        true)); // grayscale
            }
        }

        return priceLines;
    }

    public static String getDefaultSmallPaperSize(String localeStr) {
        if (isLocaleUsingISOPaperSizes(localeStr)) {
            return PAPERSIZE_A4;
        }
        return PAPERSIZE_LETTER;
    }

    public static String getDefaultLargePaperSize(String localeStr) {
        if (isLocaleUsingISOPaperSizes(localeStr)) {
            return PAPERSIZE_A3;
        }
        return PAPERSIZE_TABLOID;
    }

    public static boolean isLocaleUsingISOPaperSizes(String localeStr) {
        // A null locale becomes empty and so counts as ISO. "en_US" and "fr_CA" give false,
        // "en_GB" gives true, and a string with a trailing variant such as "en_US_POSIX" also
        // gives true.
        localeStr = StringUtils.trimToEmpty(localeStr).toLowerCase();
        return !localeStr.endsWith("_us")
                && !localeStr.endsWith("_ca");
    }
}
