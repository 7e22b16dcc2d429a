package biz.brarorex.ricohmfd.device;

import biz.brarorex.extdevice.client.ClientException;
import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.snmp.RicohSNMPReader;

import jp.co.velralio.dsdk.xlet.XletContext;

/**
 * Holds the job listener and inactivity-timer enabler behind synchronized accessors and builds
 * SNMP readers from the client configuration; the device-specific session, lock and monitoring
 * work is left to subclasses.
 */
public abstract class AbstractRicohDevice implements RicohDevice {
	private DeviceJobListener _deviceJobListener;
	private InactivityTimerEnabler _inactivityTimerEnabler;

	/**
	 * Final, so subclasses cannot bypass the lock that getDeviceJobListener also takes.
	 */
	public final synchronized void setDeviceJobListener(DeviceJobListener listener) {
		_deviceJobListener = listener;
	}

	protected synchronized DeviceJobListener getDeviceJobListener() {
		return _deviceJobListener;
	}

	public final synchronized void setInactivityTimerEnabler(InactivityTimerEnabler inactivityTimerEnabler) {
		_inactivityTimerEnabler = inactivityTimerEnabler;
	}

	protected synchronized InactivityTimerEnabler getInactivityTimerEnabler() {
		return _inactivityTimerEnabler;
	}

	protected RicohSNMPReader newSNMPReader() {
		ClientConfig conf = ClientConfig.getInstance();
		try {
			RicohSNMPReader r = new RicohSNMPReader(conf.getDeviceIP());
			// The configured MIB settings replace the reader's own only when the reader already
			// has a MIB configuration; otherwise it is returned unchanged.
			if (r.getMibConfig() != null) {
				r.setMibConfig(conf.getMibConfig());
			}
			return r;
		} catch (Exception e) {
			// Any failure is rethrown as a ClientException with a fixed message.
			throw new ClientException("Unable to create SNMP connection.");
		}
	}
	
	/**
	 * Unlock the session and hardware. 
	 */
	public abstract void unlock();
	
	/**
	 * Lock the session and hardware. 
	 */
	public abstract void lock();
	
	/**
	 * @return true if the lock operation will cancel in-progress jobs. 
	 */
	public abstract boolean lockCancelsInProgressJobs();
	
	/**
	 * @return the time when the device was last in use.
	 */
	public abstract long getDeviceLastInUseTime();
	
	/**
	 * @return true if device is currently copying 
	 */
	public abstract boolean isCopyingInProgress();
	
	public abstract void clearIncompleteSessionJobDetails();
	
	public abstract ServerConnection.JobDetails getIncompleteSessionJobDetails();
	
	public abstract void cleanupDeviceMonitoring();
	
	public abstract ServerConnection.JobDetails endDeviceMonitoring();

	public abstract void beginDeviceMonitoring();

	public abstract boolean supportsZeroStop();

	public abstract void onDestroyXlet();

	public abstract void onInitXlet(XletContext context) throws RicohDeviceInitException;


	
}
