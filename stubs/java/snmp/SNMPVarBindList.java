/* Replacement for the SNMP library the client was written against (package snmp): only the members
 * the client calls, handing the protocol to snmp4j. */
package snmp;

/**
 * A sequence of variable bindings, each an SNMPSequence of an SNMPObjectIdentifier and its value.
 */
public class SNMPVarBindList extends SNMPSequence
{
}
