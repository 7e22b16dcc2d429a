/* Stand-in for the device's SNMP agent (a device): answers GET and GETNEXT (SNMP v1 and v2c,
 * community public) on snmp4j from an in-memory table of the page counters, engine status words
 * and printer status the client reads. */
package devicehost;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpAgent implements CommandResponder
{
	private static final Logger logger = Logger.getLogger(SnmpAgent.class);

	private static final String COUNTER_TABLE = "1.3.6.1.4.1.367.3.2.1.2.19.5.1.";

	/** Counter types of the table's rows 1 to 4: colour, grayscale, large paper, duplex. */
	private static final int[] COUNTER_TYPES = { 604, 605, 700, 701 };

	private static final OID COPIER_STATUS = new OID("1.3.6.1.4.1.367.3.2.1.2.2.22.0");

	private static final OID ERROR_STATE = new OID("1.3.6.1.2.1.25.3.5.1.2.1");

	/**
	 * Printer error states and their bits of hrPrinterDetectedErrorState, a BITS value: bit n is in
	 * byte n / 8, counting from that byte's high bit.
	 */
	private static final String[] ERRORS = { "lowPaper", "noPaper", "noToner", "doorOpen", "jammed",
		"inputTrayMissing", "outputTrayMissing", "inputTrayEmpty" };
	private static final int[] ERROR_BITS = { 0, 1, 3, 4, 5, 8, 9, 13 };

	/** OID to Variable; also the lock for the counts below. */
	private static final TreeMap TABLE = new TreeMap();

	private static int _copierStatusReads;

	private static Snmp _snmp;

	static
	{
		for (int i = 0; i < COUNTER_TYPES.length; i++)
		{
			TABLE.put(new OID(COUNTER_TABLE + "2." + (i + 1)), new Integer32(COUNTER_TYPES[i]));
			TABLE.put(new OID(COUNTER_TABLE + "9." + (i + 1)), new Integer32(0));
		}
		TABLE.put(new OID("1.3.6.1.4.1.367.3.2.1.2.2.18.0"), new Integer32(0)); // scanner
		TABLE.put(new OID("1.3.6.1.4.1.367.3.2.1.2.2.21.0"), new Integer32(0)); // fax
		TABLE.put(COPIER_STATUS, new Integer32(0));
		TABLE.put(new OID("1.3.6.1.2.1.25.3.5.1.1.1"), new Integer32(3)); // hrPrinterStatus idle
		TABLE.put(ERROR_STATE, new OctetString(new byte[2]));
	}

	public static void start(String ip, int port)
	{
		try
		{
			_snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName(ip), port)));
			_snmp.addCommandResponder(new SnmpAgent());
			_snmp.listen();
		}
		catch (IOException e)
		{
			throw new IllegalStateException("SNMP agent cannot listen on " + ip + ":" + port + ": " + e.getMessage());
		}
	}

	public static void stop()
	{
		try
		{
			_snmp.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Adds the pages to the colour or grayscale counter, and to the large paper and duplex
	 * counters when the job is large or duplex.
	 */
	public static void recordCopy(boolean colour, boolean large, boolean duplex, int pages)
	{
		synchronized (TABLE)
		{
			addPages(colour ? 1 : 2, pages);
			if (large)
			{
				addPages(3, pages);
			}
			if (duplex)
			{
				addPages(4, pages);
			}
		}
	}

	private static void addPages(int row, int pages)
	{
		OID oid = new OID(COUNTER_TABLE + "9." + row);
		TABLE.put(oid, new Integer32(((Integer32)TABLE.get(oid)).getValue() + pages));
	}

	/**
	 * Sets or clears the copier-busy bit (bit 2 of the copier status word). Returns once the
	 * copier status has been read twice since, so a polling counter-based session has seen the
	 * change and read its counters, or after 1 s when nothing polls.
	 */
	public static void setBusy(boolean busy)
	{
		synchronized (TABLE)
		{
			TABLE.put(COPIER_STATUS, new Integer32(busy ? 4 : 0));
			_copierStatusReads = 0;
			long end = System.currentTimeMillis() + 1000;
			while ((_copierStatusReads < 2) && (System.currentTimeMillis() < end))
			{
				try
				{
					TABLE.wait(end - System.currentTimeMillis());
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}

	/**
	 * args: the state name, one of ERRORS, or none to clear.
	 */
	public static String printerError(String[] args)
	{
		byte[] bits = new byte[2];
		if (args.length > 0)
		{
			int i = Arrays.asList(ERRORS).indexOf(args[0]);
			if (i < 0)
			{
				return "Unknown printer error " + args[0] + ", one of " + Arrays.asList(ERRORS);
			}
			bits[ERROR_BITS[i] / 8] = (byte)(0x80 >> (ERROR_BITS[i] % 8));
		}
		synchronized (TABLE)
		{
			TABLE.put(ERROR_STATE, new OctetString(bits));
		}
		return args.length > 0 ? "Printer error: " + args[0] : "Printer error cleared";
	}

	public void processPdu(CommandResponderEvent event)
	{
		PDU request = event.getPDU();
		// Only GET and GETNEXT get an answer. A SET, or a GETBULK in v2c, gets no response at all
		// here, so the manager times out. An agent that follows the SNMP standard answers a SET it
		// cannot carry out with an error, and answers GETBULK in v2c.
		if ((request == null) || ((request.getType() != PDU.GET) && (request.getType() != PDU.GETNEXT))
			|| !"public".equals(new String(event.getSecurityName())))
		{
			return;
		}
		PDU response = (PDU)request.clone();
		response.setType(PDU.RESPONSE);
		synchronized (TABLE)
		{
			for (int i = 0; i < request.size(); i++)
			{
				OID oid = request.get(i).getOid();
				if (request.getType() == PDU.GETNEXT)
				{
					oid = (OID)TABLE.higherKey(oid);
				}
				Variable value = (oid == null) ? null : (Variable)TABLE.get(oid);
				if (value != null)
				{
					response.set(i, new VariableBinding(oid, value));
				}
				else if (event.getMessageProcessingModel() == MessageProcessingModel.MPv1)
				{
					// SNMP v1 fails the whole request, answering the request's bindings
					response.setVariableBindings(request.getVariableBindings());
					response.setErrorStatus(PDU.noSuchName);
					response.setErrorIndex(i + 1);
					break;
				}
				else
				{
					response.get(i).setVariable((request.getType() == PDU.GET) ? Null.noSuchObject : Null.endOfMibView);
				}
				if (COPIER_STATUS.equals(oid))
				{
					_copierStatusReads++;
					TABLE.notifyAll();
				}
			}
		}
		try
		{
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
				event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
				event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
		}
		catch (MessageException e)
		{
			logger.warn("SNMP agent cannot answer: " + e.getMessage());
		}
		event.setProcessed(true);
	}
}
