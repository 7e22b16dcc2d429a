/* Replacement for the SNMP library the client was written against (package snmp): only the members
 * the client calls, handing the protocol to snmp4j. */
package snmp;

public abstract class SNMPObject
{
	public abstract Object getValue();

	public String toString()
	{
		return String.valueOf(getValue());
	}
}
