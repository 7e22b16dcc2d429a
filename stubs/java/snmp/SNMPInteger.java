/* Replacement for the SNMP library the client was written against (package snmp): only the members
 * the client calls, handing the protocol to snmp4j. */
package snmp;

import java.math.BigInteger;

public class SNMPInteger extends SNMPObject
{
	private final BigInteger _value;

	SNMPInteger(long value)
	{
		_value = BigInteger.valueOf(value);
	}

	/** A BigInteger. */
	public Object getValue()
	{
		return _value;
	}
}
