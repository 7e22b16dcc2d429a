/*
 * Opens an SNMPv1 session to a Ricoh device and reads its page counters, function activity and
 * printer error state. determineMIBConfig walks a table of counter types to find the OID of each
 * counter, and the caller stores the result through setMibConfig. getCopyCounts and the count
 * getters then read those OIDs through getIntMIBEntry. The low-level readers wrap every failure in
 * ClientException. The higher-level methods catch that, so a failed read comes back as -1, false
 * or null instead.
 */
package biz.brarorex.ricohmfd.snmp;

import biz.brarorex.extdevice.client.ClientException;
import biz.brarorex.extdevice.client.ToStringBuilder;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import snmp.SNMPInteger;
import snmp.SNMPObjectIdentifier;
import snmp.SNMPSequence;
import snmp.SNMPVarBindList;
import snmp.SNMPv1CommunicationInterface;

public class RicohSNMPReader {
	private static final Logger logger = Logger.getLogger(RicohSNMPReader.class);

	private InetAddress _address = null;

	private SNMPv1CommunicationInterface _connection;

	/**
	 * Rows under prefix+"2." are read as counter type codes, and the row under prefix+"9." with
	 * the same last OID digit is read as that counter's value.
	 */
	private static final String MIB_COUNTER_PREFIX = "1.3.6.1.4.1.367.3.2.1.2.19.5.1.";

	/**
	 * The default config has all four OIDs null, so each count getter returns -1 until
	 * setMibConfig supplies a discovered config.
	 */
	private RicohMIBConfig _mibConfig = new RicohMIBConfig();

	public RicohSNMPReader(String hostName) throws SocketException, UnknownHostException {
		if (logger.isDebugEnabled()) {
			logger.debug("Creating SNMP connection to: " + hostName);
		}

		_address = InetAddress.getByName(hostName);
		// Uses the "public" community string, and the timeout below is in milliseconds.
		_connection = new SNMPv1CommunicationInterface(0, _address, "public");
		_connection.setSocketTimeout(5000);

	}
	public SNMPv1CommunicationInterface getConnection() {
		return _connection;
	}

	/**
	 * Builds and returns a new config without storing it. If the table walk fails partway, the
	 * warning is logged and the entries found before the failure are still returned.
	 */
	public RicohMIBConfig determineMIBConfig() {
		RicohMIBConfig mc = new RicohMIBConfig();
		try
		{
			logger.debug("Determining SNMP MIB counters dynamically");
	            SNMPVarBindList typeResult = _connection.retrieveMIBTable(MIB_COUNTER_PREFIX + "2");

			for (int i = 0; i < typeResult.size(); i++) {
				SNMPSequence pair = (SNMPSequence)typeResult.getSNMPObjectAt(i);
				SNMPObjectIdentifier oid = (SNMPObjectIdentifier)pair.getSNMPObjectAt(0);
				SNMPInteger value = (SNMPInteger)pair.getSNMPObjectAt(1);

				// Example: a type row whose OID ends in .3 and holds 604 sets colorCopyCountMIB to
				// prefix + "9.3".
				long[] mibDigits = (long[])oid.getValue();
				if (mibDigits.length == 0) {
					continue;
				}
				long lastMIBDigit = mibDigits[mibDigits.length - 1];

				// When several rows carry the same code, the last row wins, and codes 605 and 201
				// both fill the grayscale OID.
				switch (((BigInteger)value.getValue()).intValue())
				{
				case 604: { // color copies
					String newMIB = MIB_COUNTER_PREFIX + "9." + lastMIBDigit;
					logger.info("Found color copy MIB: " + newMIB);
					mc.colorCopyCountMIB = newMIB;
					break; }
				case 605: // grayscale copies
				case 201: { // black and white copies
					String newMIB = MIB_COUNTER_PREFIX + "9." + lastMIBDigit;
					logger.info("Found grayscale copy MIB: " + newMIB);
					mc.grayScaleCopyCountMIB = newMIB;
					break; }
				case 700: { // large paper copies
					String newMIB = MIB_COUNTER_PREFIX + "9." + lastMIBDigit;
					logger.info("Found large paper MIB: " + newMIB);
					mc.largePaperCountMIB = newMIB;
					break; }
				case 701: { // duplex copies
					String newMIB = MIB_COUNTER_PREFIX + "9." + lastMIBDigit;
					logger.info("Found duplex MIB: " + newMIB);
					mc.duplexCopyCountMIB = newMIB;
					break; }
				default:
					// other counter types are ignored
				}
			}
		}
		catch (Throwable e)
		{
			logger.warn("Unable to dynamically determine SNMP MIB counter values. Address: "
					+ _address
					+ "  Error: "
					+ e.getMessage(), e);
		}

		logger.debug("MIB config: " + mc);
		return mc;
	}

	/**
	 * Each counter is read in its own try block, so a failing read sets only that field to -1 and
	 * the other fields are still read.
	 */
	public CopyCounts getCopyCounts() {
		CopyCounts counts = new CopyCounts();

		try {
			counts.color = getColorCopyCount();
		} catch (Throwable ex) {
			counts.color = -1;
		}
		try {
			counts.grayScale = getGrayscaleCopyCount();
		} catch (Throwable ignore) {
			counts.grayScale = -1;
		}
		try {
			counts.duplex = getDuplexCount();
		} catch (Throwable ignore) {
			counts.duplex = -1;
		}
		try {
			counts.largePaper = getLargePaperCount();
		} catch (Throwable ignore) {
			counts.largePaper = -1;
		}
		
		return counts;
	}

	public boolean isAnyFunctionRunning() {
		// The || stops at the first function found running, so the later queries are skipped.
		return isCopierRunning()
		|| isPrinterRunning()
		|| isScannerRunning()
		|| isFaxRunning();
	}
	public boolean isPrinterRunning() {
		try {
			// A read failure of any kind counts as not printing.
			int v = getIntMIBEntry("1.3.6.1.2.1.25.3.5.1.1.1", "Printer Status");

			// a printer status of 4 means the printer is printing
			return v == 4;
		} catch (Throwable e) {
			if (logger.isTraceEnabled()) {
				logger.trace("Error getting printer status: " + e.getMessage());
			}
			return false;
		}
	}
	public boolean isCopierRunning() {
		// Bit 2 means mask 4, and any read error gives false.
		return this.checkBitMIBField("1.3.6.1.4.1.367.3.2.1.2.2.22.0", 2, "Copier Status");
	}
	public boolean isScannerRunning()
	{
		// Bit 8 means mask 256.
		return this.checkBitMIBField("1.3.6.1.4.1.367.3.2.1.2.2.18.0", 8, "Scanner Status");
	}
	public boolean isFaxRunning() {
		return this.checkBitMIBField("1.3.6.1.4.1.367.3.2.1.2.2.21.0", 2, "Fax Status");
	}
	public int getColorCopyCount() {
		RicohMIBConfig mibConfig = getMibConfig();
		// A blank OID returns -1 without any network call. Otherwise a failed read escapes as
		// ClientException, which getCopyCounts turns into -1.
		if (StringUtils.isBlank(mibConfig.colorCopyCountMIB)) {
			return -1;
		}
		return getIntMIBEntry(mibConfig.colorCopyCountMIB, "Color Copy Count");
	}
	public int getGrayscaleCopyCount() {
		RicohMIBConfig mibConfig = getMibConfig();
		if (StringUtils.isBlank(mibConfig.grayScaleCopyCountMIB)) {
			return -1;
		}
		return getIntMIBEntry(mibConfig.grayScaleCopyCountMIB, "Grayscale Copy Count");
	}

	public int getDuplexCount() {
		RicohMIBConfig mibConfig = getMibConfig();
		if (StringUtils.isBlank(mibConfig.duplexCopyCountMIB)) {
			return -1;
		}
		return getIntMIBEntry(mibConfig.duplexCopyCountMIB, "Duplex Count");
	}

	public int getLargePaperCount() {
		RicohMIBConfig mibConfig = getMibConfig();
		if (StringUtils.isBlank(mibConfig.largePaperCountMIB)) {
			return -1;
		}
		return getIntMIBEntry(mibConfig.largePaperCountMIB, "Large Paper Count");
	}

	private boolean checkBitMIBField(String mib, int bitNumber, String fieldDesc) {
		// for each of these fields, the value is an integer bit mask. To check
		// if a specific function is running, we check whether the bit at the
		// given position is set in the value.
		int value = 0;
		try {
			value = getIntMIBEntry(mib, fieldDesc);
			// Example: bitNumber 2 and value 6 (binary 110) gives 6 & 4 = 4, which is true, while
			// value 3 gives 0, which is false.
			if ((value & (1 << bitNumber)) == (1 << bitNumber)) {
				return true;
			} else {
				return false;
			}

		} catch (Throwable e) {
			if (logger.isTraceEnabled()) {
				logger.trace("Error checking SNMP bit field: " + fieldDesc + ". " + e.getMessage());
			}
			return false;
		}
	}
	
	/**
	 * Bits of an SNMP BITS value are numbered from the high bit of each byte: bit 0 is 0x80.
	 */
	private boolean checkCharBit(int bitNumber, char value)
	{
		// Example: bitNumber 1 means mask 0x40, so a char of 0x48 tests true and 0x08 tests false.
		if ((value & (0x80 >> bitNumber)) == (0x80 >> bitNumber))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public String getPrinterErrorState()
	{
		try
		{
			// The checks run in a fixed order and the first set bit decides the result. The second
			// char covers bits 8 onward, so its bit 0 is overall bit 8. An empty string, no
			// matching bit or any failure returns null.
			String printerError = getStringMIBEntry("1.3.6.1.2.1.25.3.5.1.2.1", "device status");

			if (printerError.length() >= 1)
			{
				char ch = printerError.charAt(0);
				logger.debug("Printer Error Status (1): " + (int)ch);
				
				// no paper
				if (checkCharBit(1, ch))
				{
					return "noPaper";
				}
				// no toner
				if (checkCharBit(3, ch))
				{
					return "noToner";
				}
				// door open
				if (checkCharBit(4, ch))
				{
					return "doorOpen";
				}
				// jammed
				if (checkCharBit(5, ch))
				{
					return "jammed";
				}
			}

			if (printerError.length() >= 2)
			{
				char ch = printerError.charAt(1);
				logger.debug("Printer Error Status (2): " + (int)ch);

				// input tray missing
				if (checkCharBit(0, ch))
				{
					return "inputTrayMissing";
				}
				// output tray missing
				if (checkCharBit(1, ch))
				{
					return "outputTrayMissing";
				}
				// input tray empty
				if (checkCharBit(5, ch))
				{
					return "inputTrayEmpty";
				}
			}
		}
		catch (Throwable t)
		{
			logger.debug("Unable to obtain printer status: " + t.getMessage(), t);
		}

		return null;
	}

	public String getStringMIBEntry(String mib, String fieldDesc)
	{
		try
		{
			// Only the single OID is requested, and the value is taken from the first varbind of
			// the reply.
			SNMPVarBindList r = _connection.getMIBEntry(mib);

			Object obj = getValueFromResult(r);
			String s = "";
			// Byte-array values are decoded as ISO-8859-1, one char per byte with the same value,
			// other types use toString, and a null value gives "".
			if (obj instanceof byte[])
			{
				s = new String((byte[])obj, "ISO-8859-1");
			}
			else if (obj != null)
			{
				s = obj.toString();
			}

			if (logger.isTraceEnabled())
			{
				logger.trace("SNMP: " + fieldDesc + ": " + s);
			}

			return s;
		}
		catch (Throwable e)
		{
			throw new ClientException("Error getting SNMP MIB: " + mib + " - " + e.getMessage(), e);
		}
	}
	public int getIntMIBEntry(String mib, String desc)
	{
		try
		{
			SNMPVarBindList r = _connection.getMIBEntry(mib);

			// A value that is not an integer fails the cast and comes out as ClientException.
			// intValue keeps only the low 32 bits of larger numbers.
			BigInteger bi = (BigInteger)getValueFromResult(r);
			int c = bi.intValue();

			if (logger.isTraceEnabled())
			{
				logger.trace("SNMP: " + desc + ": " + c);
			}

			return c;
		}
		catch (Throwable e)
		{
			throw new ClientException("Error getting SNMP MIB: " + mib + " - " + e.getMessage(), e);
		}
	}

	private Object getValueFromResult(SNMPVarBindList r)
	{
		// Each varbind is a sequence of the OID at index 0 and the value at index 1.
		SNMPSequence pair = (SNMPSequence)r.getSNMPObjectAt(0);

		return pair.getSNMPObjectAt(1).getValue();
	}

	public void close() {
		try {
			// Errors on close are swallowed, so close can be called even after a failed session.
			_connection.closeConnection();
		} catch (Throwable ex) {
		}
	}

	/**
	 * Synchronized so a config set from one thread is seen by readers in another. Each count
	 * getter reads it once per call.
	 */
	public final synchronized RicohMIBConfig getMibConfig() {
		return _mibConfig;
	}
	public final synchronized void setMibConfig(RicohMIBConfig mibConfig) {
		_mibConfig = mibConfig;
	}

	/**
	 * Full OIDs of the discovered counters, where a null field means that counter type was not
	 * found.
	 */
	public static class RicohMIBConfig {
		public String colorCopyCountMIB;
		public String grayScaleCopyCountMIB;
		public String largePaperCountMIB;
		public String duplexCopyCountMIB;

		@Override
		public String toString() {
			return new ToStringBuilder("MIBConfig")
			.append("colorCopyCountMIB", colorCopyCountMIB)
			.append("grayScaleCopyCountMIB", grayScaleCopyCountMIB)
			.append("largePaperCountMIB", largePaperCountMIB)
			.append("duplexCopyCountMIB", duplexCopyCountMIB)
			.toString();
		}
	}

}
