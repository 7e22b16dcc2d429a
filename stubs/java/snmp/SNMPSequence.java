/* Replacement for the SNMP library the client was written against (package snmp): only the members
 * the client calls, handing the protocol to snmp4j. */
package snmp;

import java.util.Vector;

public class SNMPSequence extends SNMPObject
{
	private final Vector _items = new Vector();

	/** The items (a Vector of SNMPObject). */
	public Object getValue()
	{
		return _items;
	}

	public int size()
	{
		return _items.size();
	}

	public SNMPObject getSNMPObjectAt(int index)
	{
		return (SNMPObject)_items.elementAt(index);
	}

	void add(SNMPObject item)
	{
		_items.addElement(item);
	}
}
