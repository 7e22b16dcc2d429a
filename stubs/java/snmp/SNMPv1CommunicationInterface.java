/* Replacement for the SNMP library the client was written against (package snmp): only the members
 * the client calls, handing the protocol to snmp4j. */
package snmp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * GET and GETNEXT requests over UDP to one agent. Its port is 161 unless the system property
 * snmp.port names another.
 */
public class SNMPv1CommunicationInterface
{
	private final CommunityTarget _target = new CommunityTarget();

	private final Snmp _snmp;

	/**
	 * @param version 0 for SNMP v1, 1 for v2c
	 */
	public SNMPv1CommunicationInterface(int version, InetAddress address, String community)
		throws SocketException
	{
		_target.setVersion(version);
		_target.setAddress(new UdpAddress(address, Integer.getInteger("snmp.port", 161).intValue()));
		_target.setCommunity(new OctetString(community));
		_snmp = new Snmp(new DefaultUdpTransportMapping());
		try
		{
			_snmp.listen();
		}
		catch (IOException e)
		{
			throw new SocketException(e.getMessage());
		}
	}

	public void setSocketTimeout(int millis)
	{
		_target.setTimeout(millis);
	}

	public SNMPVarBindList getMIBEntry(String oid) throws IOException
	{
		VariableBinding vb = request(PDU.GET, new OID(oid));
		if (vb == null)
		{
			throw new IOException("No such MIB entry: " + oid);
		}
		SNMPVarBindList result = new SNMPVarBindList();
		result.add(pair(vb));
		return result;
	}

	/** The entries whose OIDs start with baseID. */
	public SNMPVarBindList retrieveMIBTable(String baseID) throws IOException
	{
		return walk(baseID, true);
	}

	/** The entries after startID up to the end of the agent's MIB. */
	public SNMPVarBindList retrieveAllMIBInfo(String startID) throws IOException
	{
		return walk(startID, false);
	}

	public void closeConnection() throws IOException
	{
		_snmp.close();
	}

	private SNMPVarBindList walk(String startID, boolean withinStart) throws IOException
	{
		SNMPVarBindList result = new SNMPVarBindList();
		OID start = new OID(startID);
		VariableBinding vb = request(PDU.GETNEXT, start);
		while ((vb != null) && (!withinStart || vb.getOid().startsWith(start)))
		{
			result.add(pair(vb));
			vb = request(PDU.GETNEXT, vb.getOid());
		}
		return result;
	}

	/**
	 * The answer's binding, or null when the agent has no such entry (an error status or an
	 * exception value).
	 */
	private VariableBinding request(int type, OID oid) throws IOException
	{
		PDU pdu = new PDU();
		pdu.setType(type);
		pdu.add(new VariableBinding(oid));
		PDU response = _snmp.send(pdu, _target).getResponse();
		if (response == null)
		{
			throw new IOException("SNMP request timed out: " + oid);
		}
		if ((response.getErrorStatus() != PDU.noError) || response.get(0).isException())
		{
			return null;
		}
		return response.get(0);
	}

	private static SNMPSequence pair(VariableBinding vb)
	{
		SNMPSequence pair = new SNMPSequence();
		pair.add(new SNMPObjectIdentifier(vb.getOid().toUnsignedLongArray()));
		Variable v = vb.getVariable();
		if (v instanceof OctetString)
		{
			pair.add(new SNMPOctetString(((OctetString)v).getValue()));
		}
		else
		{
			// Every value that is not an OctetString becomes an SNMPInteger in this stub, unlike
			// the snmp library, which has separate types such as SNMPCounter32, SNMPTimeTicks and
			// SNMPIPAddress.
			pair.add(new SNMPInteger(v.toLong()));
		}
		return pair;
	}
}
