package biz.brarorex.ricohmfd.device;

import biz.brarorex.extdevice.client.ServerConnection;

import jp.co.velralio.dsdk.xlet.XletContext;

/** Implemented by target devices */
public interface RicohDevice {

	/**
	 * Interface to pause and resume the inactivity timer
	 */
	static interface InactivityTimerEnabler {
		void enableInactivityTimer(boolean enable);
	}
	
	/**
	 * Interface for device/copier jobs.
	 */
	static interface DeviceJobListener {
		/**
		 * Called when we receive an event from the device that copies have been made.
		 * @param jd the details of the completed copies.
		 * @return true if copies were successfully accounted, false if not.
		 */
		boolean completedCopies(ServerConnection.JobDetails jd);
	}

	/**
	 * Keeps a separate log message and a message to show the user. The cause is held in its own
	 * field and returned by the final getCause, not passed to the superclass.
	 */
	static class RicohDeviceInitException extends Exception {
		private final Throwable _cause;
		private final String _userMessage;
		
		public RicohDeviceInitException(final String message, final String userMessage, final Throwable cause) {
			super(message);
			_cause = cause;
			_userMessage = userMessage;
		}
		
		/** Get the message to display to the user */
		public String getUserMessage() {
			return _userMessage;
		}
		
		/** Return the cause of this exception */
		public final Throwable getCause() {
			return _cause;
		}
	}

	/**
	 * Failure here is reported with RicohDeviceInitException, whose user message is meant for
	 * display.
	 */
	void onInitXlet(XletContext context) throws RicohDeviceInitException;
	void onDestroyXlet();
	boolean supportsZeroStop();
	void beginDeviceMonitoring();
	
	/**
	 * 
	 * @return null if there were no pending outstanding copies.
	 */
	ServerConnection.JobDetails endDeviceMonitoring();
	void cleanupDeviceMonitoring();
	ServerConnection.JobDetails getIncompleteSessionJobDetails();
	void clearIncompleteSessionJobDetails();
	boolean isCopyingInProgress();
	/** @return the time when the device was last in use */ 
	long getDeviceLastInUseTime();
	/** 
	 * @return true if the lock operation will cancel in-progress jobs.
	 */
	boolean lockCancelsInProgressJobs();
	void lock();
	void unlock();
	void setDeviceJobListener(DeviceJobListener listener);
	void setInactivityTimerEnabler(InactivityTimerEnabler inactivityTimerEnabler);

}
