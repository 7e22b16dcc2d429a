/*
 * Groups one device session's server transaction details, price-line costs and scan and fax cost
 * models in final fields set once by the constructor.
 */
package biz.brarorex.ricohmfd.controller;

import biz.brarorex.extdevice.client.ServerConnection;

import java.util.Map;

/** Represents a user session at the device */
class UserDeviceSession {
	
	public final ServerConnection.DeviceTransactionDetails copierTxnDetails;
	/**
	 * The map is stored as passed, not copied, and its key and value types are not declared.
	 */
	public final Map priceLineCosts;
	public final ServerConnection.ScanCostModel scanCostModel;
	public final ServerConnection.FaxCostModel faxCostModel;

	public UserDeviceSession(ServerConnection.DeviceTransactionDetails copierTxnDetails,
			Map priceLineCosts, ServerConnection.ScanCostModel scanCostModel,
			ServerConnection.FaxCostModel faxCostModel) {
		super();
		this.copierTxnDetails = copierTxnDetails;
		this.priceLineCosts = priceLineCosts;
		this.scanCostModel = scanCostModel;
		this.faxCostModel = faxCostModel;
	}

}
