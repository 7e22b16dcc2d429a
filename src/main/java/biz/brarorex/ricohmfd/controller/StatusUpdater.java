/*
 * Reports the device's in-use, error and description state to the server and asks the controller
 * to reconfigure when the server's configuration stamp changes or the report fails. Callers store
 * a new state through updateDeviceStatusSafe, which sends it at once, and a timer built with a
 * four-minute period resends the last state unless one went out within two minutes. Each send runs
 * on its own daemon thread, and the _statusSendInProgress flag, read and written under this
 * object's lock, keeps a second send from starting while one is running.
 */
package biz.brarorex.ricohmfd.controller;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.utils.SimpleTimer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StatusUpdater {
	
	private static Logger logger = Logger.getLogger(StatusUpdater.class);
	
	/**
	 * 4 * 60 * 1000 = 240000 ms, given to the timer as its period.
	 */
	private static final long POLL_PERIOD_MILLIS = 4 * 60 * 1000;

	private final SimpleTimer _timer;
	
	private long _lastStatusSent = 0;
	private boolean _statusInUse = false;
	private boolean _statusInError = false;
	private String _statusDesc = null;
	/**
	 * Set before a sender thread starts and cleared in that thread's finally block, so it returns
	 * to false on every exit path.
	 */
	private boolean _statusSendInProgress = false;

	
	public StatusUpdater() {
		_timer = new SimpleTimer(new Runnable() {
			public void run() {
				try {
					// Errors are logged here rather than thrown out of the timer's task.
					resendLastStatusIfRequired();
				} catch (Throwable e) {
					logger.error("Error occurred when updating status. " + e.getMessage(), e);
				}
			}
		}, POLL_PERIOD_MILLIS);
	}
	
	
	public void start() {		
		_timer.start();
	}
	
	
	public void stop() {
		logger.debug("Stopping...");
		_timer.stop();
		logger.debug("Stopped");
	}
	
	
	public void shutdown() {
		logger.debug("Shutdown");
		_timer.shutdown();
	}
	
	
	/**
	 * Unlike the timer path this skips the two-minute throttle; if a send is already running, the
	 * new values stay stored and go out on a later timer tick.
	 */
	public void updateDeviceStatusSafe(boolean inUse, boolean isInError, String statusDesc) {
		synchronized (this) {
			_statusInUse = inUse;
			_statusInError = isInError;
			_statusDesc = StringUtils.trimToEmpty(statusDesc);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Update device status: " + statusDesc
						 + ((inUse) ? ", In use" : "")
						 + ((isInError) ? ", In error" : ""));
		}
		resendLastStatusAndCheckIfReconfigurationRequired();
	}
	
	
	private void resendLastStatusIfRequired() {
		final long throttleTime = 2 * 60 * 1000;
		
		synchronized (this) {
			if (_statusSendInProgress) {
				logger.debug("Status send is in progress, don't send (A).");
				return;
			}
			
			// With a send stamped at time T, a timer tick before T + 120000 ms returns here, so a
			// recent state change also postpones the periodic resend.
			if (System.currentTimeMillis() < (_lastStatusSent + throttleTime)) {
				logger.debug("Status updated recently, don't do it again yet.");
				return;
			}
			
			_lastStatusSent = System.currentTimeMillis();
		}
		
		resendLastStatusAndCheckIfReconfigurationRequired();
	}
	
	private void resendLastStatusAndCheckIfReconfigurationRequired() {
		final boolean inUse;
		final boolean isNotAvailable;
		final String statusDesc;
		
		// The values are copied under the lock so the sender thread reports one consistent state
		// even if updateDeviceStatusSafe changes it meanwhile.
		synchronized (this) {
			if (_statusSendInProgress) {
				logger.debug("Status send is in progress, don't send (B).");
				return;
			}
			
			inUse = _statusInUse;
			isNotAvailable = _statusInError;
			statusDesc = _statusDesc;
			
			// updateDeviceStatusSafe stores null as an empty string, so nothing is sent until a
			// non-blank description has been given.
			if (StringUtils.isBlank(_statusDesc)) {
				logger.debug("Status is blank, don't send.");
				return;
			}
			
			_lastStatusSent = System.currentTimeMillis();
			_statusSendInProgress = true;
		}

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					ServerConnection conn = Controller.getInstance().getConnection();
					if (conn == null) {
						logger.debug("Connection not initialised, do not send status update: " + statusDesc);
						return;
					}
					
					ServerConnection statusConn = null;
					try {
						ClientConfig conf = ClientConfig.getInstance();
						
						String newConfUpdatedStr = null;
						try {
							// The status is sent over a duplicate of the shared connection, which
							// the finally block below closes.
							statusConn = conn.duplicate();
							newConfUpdatedStr = statusConn.updateDeviceStatus(inUse, isNotAvailable, statusDesc);
						} catch (Throwable e) {
							if (logger.isDebugEnabled()) {
								logger.debug("Unable to update status on server, assume restart required. " + e.getMessage(), e);
							}
							newConfUpdatedStr = null;
						}
						
						String lastConfUpdatedStr = conf.getConfigLastUpdatedStr();

						logger.debug("Checking if config update required. Prev: " + lastConfUpdatedStr + " New: " + newConfUpdatedStr);
						// Reconfiguration is requested when the send failed (null) or when both
						// stamps are non-blank and differ: previous "A" and new "B" stores "B" and
						// requests it; a blank previous stamp with new "B" does neither, so "B" is
						// not stored.
						if (newConfUpdatedStr == null
								|| (StringUtils.isNotBlank(lastConfUpdatedStr)
									&& StringUtils.isNotBlank(newConfUpdatedStr)
									&& ! lastConfUpdatedStr.equals(newConfUpdatedStr))) {						
							conf.setConfigLastUpdatedStr(newConfUpdatedStr);
							Controller.getInstance().setReconfigurationRequired();
						}
					} catch (Throwable e) {
						if (logger.isDebugEnabled()) {
							logger.debug("Unable to update status on server and check for reconfiguration. " + e.getMessage(), e);
						}
					} finally {
						try {
							if (statusConn != null) {
								statusConn.close();
							}
						} catch (Exception e) {
						}
					}
				} finally {				
					synchronized (StatusUpdater.this) {
						_statusSendInProgress = false;
					}
				}
				logger.debug("Status update completed");
			}
		}, "StatusUpdateSender-" + System.currentTimeMillis());
		t.setDaemon(true);
		t.start();
	}
	
};
