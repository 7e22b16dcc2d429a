/* Replacement for the SNMP library the client was written against (package snmp): only the members
 * the client calls, handing the protocol to snmp4j. */
package snmp;

public class SNMPObjectIdentifier extends SNMPObject
{
	private final long[] _digits;

	SNMPObjectIdentifier(long[] digits)
	{
		_digits = digits;
	}

	/** The OID's numbers (long[]). */
	public Object getValue()
	{
		return _digits;
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < _digits.length; i++)
		{
			s.append(i == 0 ? "" : ".").append(_digits[i]);
		}
		return s.toString();
	}
}
