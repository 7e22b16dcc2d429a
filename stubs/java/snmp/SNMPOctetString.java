/* Replacement for the SNMP library the client was written against (package snmp): only the members
 * the client calls, handing the protocol to snmp4j. */
package snmp;

public class SNMPOctetString extends SNMPObject
{
	private final byte[] _value;

	SNMPOctetString(byte[] value)
	{
		_value = value;
	}

	/** The bytes (byte[]). */
	public Object getValue()
	{
		return _value;
	}

	public String toString()
	{
		return new String(_value);
	}
}
