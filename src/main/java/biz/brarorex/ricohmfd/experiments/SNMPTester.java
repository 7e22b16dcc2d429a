/*
 * Connects to a device over SNMP v1 and prints every object identifier and value under one fixed
 * subtree. main builds a RicohSNMPReader from the first argument, or a built-in host if there is
 * none. It stores the reader's detected MIB configuration before taking its connection, then walks
 * the returned bindings. test1 opens its own connection with the "public" community, reads one
 * fixed entry, prints it as an int and closes the connection.
 */
package biz.brarorex.ricohmfd.experiments;

import biz.brarorex.ricohmfd.snmp.RicohSNMPReader;

import java.math.BigInteger;
import java.net.InetAddress;

import snmp.SNMPInteger;
import snmp.SNMPObject;
import snmp.SNMPObjectIdentifier;
import snmp.SNMPSequence;
import snmp.SNMPVarBindList;
import snmp.SNMPv1CommunicationInterface;

/**
 * Command-line probe that prints every value under one SNMP subtree of the device named by the
 * first argument (default 192.168.1.200).
 */
public class SNMPTester {

	public static void main(String[] args) throws Exception {
		RicohSNMPReader ric = new RicohSNMPReader(args.length > 0 ? args[0] : "192.168.1.200");

		ric.setMibConfig(ric.determineMIBConfig());

		SNMPv1CommunicationInterface snmp = ric.getConnection();

		SNMPVarBindList vb = snmp.retrieveAllMIBInfo("1.3.6.1.4.1.367.3.2.1.2.19.5.1");

		for (int i = 0; i < vb.size(); i++) {
			// Each binding is a two-element sequence: index 0 holds the identifier and index 1 the
			// value; a binding of another type throws ClassCastException here.
			SNMPSequence seq = (SNMPSequence) vb.getSNMPObjectAt(i);
			SNMPObjectIdentifier id = (SNMPObjectIdentifier) seq.getSNMPObjectAt(0);
			SNMPObject value = seq.getSNMPObjectAt(1);

			System.out.println(id + " = " + value);
		}

	}

	public static void test1() throws Exception {

		SNMPv1CommunicationInterface snmp = new SNMPv1CommunicationInterface(
				0,
				InetAddress.getByName("192.168.1.200"),
				"public");

		SNMPVarBindList vb = snmp.getMIBEntry("1.3.6.1.4.1.367.3.2.1.2.19.5.1.9.18");
		SNMPSequence seq = (SNMPSequence) vb.getSNMPObjectAt(0);
		System.out.println(seq);
		System.out.println(seq.size());
		SNMPObjectIdentifier id = (SNMPObjectIdentifier) seq.getSNMPObjectAt(0);
		System.out.println("id = " + id);
		SNMPInteger snmpint = (SNMPInteger) seq.getSNMPObjectAt(1);
		// intValue keeps only the low 32 bits, so a counter above Integer.MAX_VALUE prints
		// wrapped.
		BigInteger bi = (BigInteger) snmpint.getValue();
		int cur = bi.intValue();

		System.out.println(cur);

		snmp.closeConnection();
	}
}
