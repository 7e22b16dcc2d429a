package biz.brarorex.ricohmfd.device.v2;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.device.AbstractRicohDevice;
import biz.brarorex.ricohmfd.device.RicohDevice;
import biz.brarorex.ricohmfd.snmp.CopyCounts;
import biz.brarorex.ricohmfd.snmp.RicohSNMPReader;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.velralio.dsdk.xlet.XletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implements the {@link RicohDevice} for Ricoh V2 models.
 * 
 * The copier is monitored by polling its status over SNMP. This is done by running a separate
 * thread '{@link CopierMonitoringThread}' that polls the device while monitoring is active.
 * Each copy job is recorded as a {@link CopyJobDetails} from the counters at the start and
 * end of the job.
 */
public class RicohDeviceV2 extends AbstractRicohDevice {

	/**
	 * The logger is set lazily in onInitXlet. Methods that log need onInitXlet to have run first.
	 */
	private static Logger logger;

	/**
	 * The monitoring thread used for monitor the copying.
	 */
	private CopierMonitoringThread _monitoringThread;
	
	public void onInitXlet(XletContext ctx) throws RicohDevice.RicohDeviceInitException {
		if (logger == null) {
			logger = Logger.getLogger(RicohDeviceV2.class);
		}
		logger.debug("Initializing V2 Ricoh Device");
		
		// The panel is locked before the SNMP check runs.
		lock();
		
		// In the emulator the SNMP check is skipped, so initialisation cannot fail here.
		if (!RicohUtils.runningInEmulator()) {
			boolean readSNMPCountersOK = false;
			String snmpError = null;
			try
			{
				ClientConfig config = ClientConfig.getInstance();
				// Ensure that the SNMP community settings are configured somehow.
				config.determineSNMPConfigurationIfRequired();							

				logger.debug("Checking for SNMP access");
				RicohSNMPReader snmpReader = new RicohSNMPReader(config.getDeviceIP());
				snmpReader.setMibConfig(config.getMibConfig());
								
				// Get the initial copy count
				CopyCounts cc = snmpReader.getCopyCounts();
				logger.debug("Test copy count results: " + cc);
				// Readable but invalid page counts also make initialisation fail, even without an
				// exception.
				readSNMPCountersOK = cc.hasValidPageCounts();
			} catch (Exception e) {
				logger.error("Error trying to read SNMP counters: " + e.getMessage(), e);
				// A blank error message becomes null, so no empty error suffix is added.
				snmpError = StringUtils.trimToNull(e.getMessage());
			}
			
			if(!readSNMPCountersOK) {
				throw new RicohDevice.RicohDeviceInitException(
						"The SNMP page counters could not be read from the device. Ensure that the SNMP is enabled on the MFP and the 'public' SNMP community has full read access." +
						"The Ricoh Embedded setup guide describes the installation steps and requirements." + (snmpError == null ? "" : ("SNMP Error: " + snmpError)),
						"The SNMP page counters could not be read from the device. Ensure that the SNMP is enabled on the MFP and the 'public' SNMP community has full read access." +
						"\n\nThe Ricoh Embedded setup guide describes the installation steps and requirements.",
						null);
			}			
		}
	}

	public void onDestroyXlet() {
		// The panel is unlocked before the monitoring thread is stopped.
		unlock();
		stopExistingThreadIfRequired();
	}
	
	public boolean supportsZeroStop() {
		return false;
	}
	
	private synchronized void stopExistingThreadIfRequired() {
		// Ensure that monitoring has been stopped.
		if (_monitoringThread != null) {
			logger.warn("Initialising copier monitoring, when a copier monitoring thread already exists.  Closing existing thread.");
			// Stopping does not block. The thread finishes on its own, after any in-progress job.
			_monitoringThread.requestStop(false);
			_monitoringThread = null;					
		}
	}
	
	public void beginDeviceMonitoring() {
		// The old thread is only asked to stop. It is not waited for, and it may keep running
		// until its current job ends.
		stopExistingThreadIfRequired(); // just a safety precaution
				
		logger.info("Start monitoring copier.");	
		
		synchronized (this) {
			_monitoringThread = new CopierMonitoringThread(this);
			_monitoringThread.start();
		}
	}

	public ServerConnection.JobDetails endDeviceMonitoring() {
		CopierMonitoringThread t;
				
		synchronized (this) {
			t = _monitoringThread;
		}
		
		// This is reached if monitoring was never begun, or was already ended or cleaned up.
		if (t == null) {
			throw new IllegalStateException("Cannot get copy counts, device monitoring was not started.");
		}
				
		// This waits for any in-progress copy job to finish and then blocks until the thread has
		// ended. The job list read afterwards is therefore final.
		t.requestStop(true);
		t.waitForThreadToStop();
		
		List jobs = t.getCompletedCopierJobs();
		
		logger.info("Finished copier monitoring. Job count: " + jobs.size() + " Jobs: " + jobs);
		
		// Monitoring has finished, release the thread.
		synchronized (this) {
			// Once cleared, isCopyingInProgress returns false and getDeviceLastInUseTime returns
			// 0.
			_monitoringThread = null;
		}
		
		return convertSNMPJobsToServerJobDetails(jobs);
	}

	public synchronized void cleanupDeviceMonitoring() {
		// Just ensure that the monitoring thread is stopped and running resources
		// are freed.
		if (_monitoringThread != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cleaning up monitoring thread.");
			}
			_monitoringThread.requestStop(false);
			_monitoringThread = null;
		}
	}

	private ServerConnection.JobDetails convertSNMPJobsToServerJobDetails(List snmpJobs) {
		ClientConfig conf = ClientConfig.getInstance();
		
		String stdPaperSize = conf.getPaperSizeSmall();
		String largePaperSize = conf.getPaperSizeLarge();						
				
		ServerConnection.JobDetails jd = new ServerConnection.JobDetails();
		for (Iterator iterator = snmpJobs.iterator(); iterator.hasNext();) {
			CopyJobDetails d = (CopyJobDetails) iterator.next();
			// Each job can give two entries, one for color and one for grayscale. Counts of zero
			// add nothing. The third argument is true only for grayscale.
			String paperSize = d.largePaper ? largePaperSize : stdPaperSize;
			if (d.colorPages > 0) {
				jd.appendCopyDetails(new ServerConnection.CopyDetails(paperSize, d.duplex, false, d.colorPages));				
			}
			if (d.grayscalePages > 0) {
				jd.appendCopyDetails(new ServerConnection.CopyDetails(paperSize, d.duplex, true, d.grayscalePages));
			}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Converted SNMP jobs: " + snmpJobs + " to server jobs: " + jd);
		}
			
		return jd; 
	}
	
	public synchronized ServerConnection.JobDetails getIncompleteSessionJobDetails() {
		// Get the job data from the last time the app was running.
		CopierSessionJobStatus status = CopierSessionJobStatus.loadFromDisk();
		
		// When there is no saved status the result is null, not empty job details.
		if (status == null) {
			// Nothing to process
			return null;
		}
		
		// A list of copy jobs.
		List completedJobs = status.getCompletedJobs();
		
		// Get the known info from the last session about the job that was being copied when the application or machine exited.
		CopyCounts startCopyCounts = status.getCurrentJobStartCopyCount();
		
		// There is no current copier job. Just return the job details from before.
		if (startCopyCounts == null) {
			// No job was in progress, so the saved jobs are returned without querying the device.
			return convertSNMPJobsToServerJobDetails(completedJobs);
		}
		
		RicohSNMPReader snmpReader = null;
		
		// Attempt to get the end job copy count.
		try {
			snmpReader = newSNMPReader();
			CopyCounts endCopyCounts = snmpReader.getCopyCounts();

			// The end counters are the device's current counters. Pages made after the start
			// counters were saved, up to this read, count toward the recovered job.
			CopyJobDetails jd = createJobDetailsFromStartAndEndCounts(startCopyCounts, endCopyCounts);
			if (jd.hasCopies()) {
				logger.info("Incomplete print job found. " + jd);
				completedJobs.add(jd); // Add this job since it was not completed.
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Incomplete print job found, without any copies. Start: " + startCopyCounts  + " End: " + endCopyCounts + " " + jd);
				}
			}				
		} catch (Throwable e) {
			logger.error("Unable to retrieve the current copy counts. " + e.getMessage(), e);
		} finally {
			// Always close the SNMP reader to free up connections/resources 
			if (snmpReader != null) {
				snmpReader.close();
			}
		}
		

		// Return all the session details.
		return convertSNMPJobsToServerJobDetails(completedJobs);
	}

	public void clearIncompleteSessionJobDetails() {
		// This deletes the saved session status from disk, so later calls to
		// getIncompleteSessionJobDetails return null until a new status is saved.
		CopierSessionJobStatus.deleteSavedStatus();
	}
	
	public synchronized boolean isCopyingInProgress() {
		if (_monitoringThread == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Monitoring was not enabled, so the copier could not be in use (isCopyingInProgress).");
			}
			// Without a monitoring thread, no copy job can be tracked.
			return false;
		} 
		return _monitoringThread.isCopyingInProgress();
	}

	public synchronized long getDeviceLastInUseTime() {
		if (_monitoringThread == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Monitoring was not enabled, so the device could not be in use (getDeviceLastInUseTime).");
			}
			// Zero means no in-use time is known, because monitoring is not active.
			return 0;
		} 
		return _monitoringThread.getDeviceLastInUseTime();
	}
	
	public boolean lockCancelsInProgressJobs() {
		return false;
	}

	public void lock() {
		try {
			RicohUtils.lockPanel();
		} catch(Throwable e) {
			logger.error("Unable to lock device. " + e.getMessage(), e);
		}
	}

	public void unlock() {
		try {
			RicohUtils.unlockPanel();
		} catch(Throwable e) {
			logger.error("Unable to unlock device. " + e.getMessage(), e);
		}
	}

	/**
	 * Creates the copy job details from the counters read at the start and end of a job.
	 */
	private static CopyJobDetails createJobDetailsFromStartAndEndCounts(CopyCounts startCounts, CopyCounts endCounts) {
		CopyCounts countsUsed = CopyCounts.calcDifference(endCounts, startCounts);
		// A single large-paper page marks the whole job as large, and the large paper size is then
		// used for every page of that job.
		boolean isLargePaperJob = countsUsed.largePaper > 0;
		boolean isDuplexJob = countsUsed.duplex > 0;
		// A negative counter difference is treated as zero pages, so a job never reports negative
		// copies.
		int actualColorPages = countsUsed.color > 0 ? countsUsed.color : 0;
		int actualGrayScalePages = countsUsed.grayScale > 0 ? countsUsed.grayScale : 0;
		
		// Large paper pages may be counted twice, halve the even page counts in that case.
		if (isLargePaperJob && 2 * countsUsed.largePaper == actualColorPages + actualGrayScalePages) {
			if (logger.isDebugEnabled()) {
				logger.debug("Detected double counting for large paper.  Halve page counts.");
			}
			if (actualColorPages % 2 == 0) {
				actualColorPages /= 2;
			}
			if (actualGrayScalePages % 2 == 0) {
				actualGrayScalePages /= 2;
			}
		}
		return new CopyJobDetails(isLargePaperJob, isDuplexJob, actualColorPages, actualGrayScalePages);
	}

	private static class CopierMonitoringThread extends Thread {
		
		/**
		 * Interval in milliseconds between polling the copier status.
		 */
		private static final long POLL_INTERVAL = 250L;
			
		/**
		 * Is the thread running.
		 */
		private boolean _running;

		/**
		 * Has a stop request been submitted to the thread (I.e. {@link #requestStop(boolean)} called).
		 */
		private boolean _stopRequested;

		/**
		 * As part of a stop request, that thread should try to complete any in course copy jobs that are running.
		 */
		private boolean _stopButWaitForCurrentJobToComplete;		
				
		/**
		 * Reader used to poll the copier status over SNMP.
		 */
		private volatile RicohSNMPReader _snmpReader;
		
		private final RicohDeviceV2 ricohDevice;
		
		
		/**
		 * The last time (epoch ms) that it was detected that applications were in use on the device. 
		 */
		private long _deviceLastInUseTime;

		/**
		 * The current in progress session of copy job data. 
		 */
		private CopierSessionJobStatus _sessionStatus;
		
		/**
		 * Create a new monitoring thread for the given device.
		 * @param device
		 */
		public CopierMonitoringThread(RicohDeviceV2 device) {
			ricohDevice = device;
						
			this._running = false;
			this._stopRequested = false;
			this._stopButWaitForCurrentJobToComplete = false;
			this._deviceLastInUseTime = 0;
			this._sessionStatus = new CopierSessionJobStatus();
			
			// The reader is created on the caller's thread and closed in the finally block of run.
			_snmpReader = device.newSNMPReader();
			
			// The daemon flag means the thread does not keep the JVM alive.
			setDaemon(true);
		}

				
		public void run() {
			try {
				// Detect that the thread is running.
				synchronized (this) {
					this._running = true;
				}
				
				if (logger.isDebugEnabled()) logger.debug("Starting to monitor device.");
				
				boolean deviceWasInUse = false; // track to start and stops
				boolean copierWasActive = false;
				
				int loops = 0;
				while (continueMonitoring()) {
					
					// Detect if the device is in use - i.e. applications running
					// Poll copier status
					boolean copierActive = _snmpReader.isCopierRunning(); 					
					// When the copier is active the other function checks are skipped, which saves
					// three SNMP queries per poll.
					boolean isDeviceInUse = copierActive || isNonCopierFunctionRunning();
															
					// Detect start/stop of device in use
					if (isDeviceInUse && !deviceWasInUse) {
						setDeviceCurrentlyInUse(true);
						if (logger.isDebugEnabled())
							logger.debug("Detected that the device is in use. Copier running: " + copierActive);						
					} else if (!isDeviceInUse && deviceWasInUse) {						
						if (logger.isDebugEnabled())
							logger.debug("Detected that the device is idle.");
					}
					
					// Detect start/stop of copying
					if (copierActive && !copierWasActive) {
						// Record the start counters
						_sessionStatus.setCurrentJobStartCopyCount(_snmpReader.getCopyCounts());
						// The start counters are saved to disk so that
						// getIncompleteSessionJobDetails can rebuild the job if the application
						// exits part way through it.
						_sessionStatus.save();
						
						if (logger.isDebugEnabled())
							logger.debug("Copier started. Start counters - " + _sessionStatus.getCurrentJobStartCopyCount());
					} else if (!copierActive && copierWasActive) {
						// Stop... record what we did
						boolean copierCurrentlyInUse = isCopyingInProgress();
						if (logger.isDebugEnabled())
							logger.debug("Copier stopped. Tracking copy job: " + copierCurrentlyInUse);
						
						if (copierCurrentlyInUse) {							
							CopyCounts endCopyCounts = _snmpReader.getCopyCounts();
							if (logger.isDebugEnabled()) {
								logger.debug("End counters - " + endCopyCounts);
							}
							
							// Record the job
							recordJobDetails(_sessionStatus.getCurrentJobStartCopyCount(), endCopyCounts);
							// Clearing the start count marks the copy job as finished. After a
							// stop request, continueMonitoringNoSNMPChecks can only return false
							// once this has happened.
							_sessionStatus.setCurrentJobStartCopyCount(null);
							_sessionStatus.save();							
						}
					}

					// Store state for next through loop
					copierWasActive = copierActive;
					deviceWasInUse = isDeviceInUse;
										
					setDeviceCurrentlyInUse(isDeviceInUse); 

					// With a 250 ms poll, 120 loops is about 30 seconds.
					if ((loops % 120)  == 119 && logger.isDebugEnabled()) {
						// Record the job state every 30 seconds or so.
						logger.debug("Device monitoring status - Device In Use: " + isDeviceInUse + " Copier In Use: " + copierActive);								
					}
									
					// Sleep until the next poll unless monitoring should stop.
					if (continueMonitoring()) {
						// requestStop calls notifyAll, which ends this wait early.
						sleepForAndWaitForStopRequest(POLL_INTERVAL);
					}
					loops++;
				}
				
				if (isCopyingInProgress()) {
					logger.info("Device monitoring requested to stop while copy job still in progress.");
				}
				
			} catch (Throwable e) {
				// Any error ends monitoring. Jobs already recorded stay in the session status.
				logger.error("Unexpected error monitoring copying. " + e.getMessage(), e);
			} finally {
				if (logger.isDebugEnabled()) logger.debug("Stopped monitoring device."); 
				
				// Free up any SNMP connections.
				try { _snmpReader.close(); } catch ( Throwable e ) {};
				
				// At the end of running a notification must occur to unblock call waiting in waitForThreadToStop().
				synchronized (this) {
					this._running = false;
					notifyAll();
				}
			}	
		}

		private void recordJobDetails(CopyCounts startCounts, CopyCounts endCounts) {
			if (startCounts == null)
				logger.warn("Start copy count is null. No copy job recorded.");
			if (endCounts == null)
				logger.warn("End copy count is null. No copy job recorded.");
			
			CopyJobDetails jd = createJobDetailsFromStartAndEndCounts(startCounts, endCounts);
			if (jd.hasCopies()) {	
				_sessionStatus.getCompletedJobs().add(jd);
				
				if (logger.isDebugEnabled()) logger.debug("Detected copy job completed: " + jd + "  Jobs in session: " + _sessionStatus.getCompletedJobs().size());							
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("No pages copied. Start: " + startCounts  + " End: " + endCounts);
				}
			}
		}		
		
		/**
		 * Check for non-copying operations.
		 * 
		 * @return true if printing, scanning, or faxing is currently running
		 */
		private boolean isNonCopierFunctionRunning() {
			if (_snmpReader.isPrinterRunning()) {
				return true;
			}
			// A stop request cuts the remaining SNMP queries short. When this is called from
			// continueMonitoring after a stop, this check is already false, so only the printer
			// state is queried.
			if (!continueMonitoringNoSNMPChecks()) {
				return false;
			}
			if (_snmpReader.isScannerRunning()) {
				return true;
			}
			if (!continueMonitoringNoSNMPChecks()) {
				return false;
			}
			if (_snmpReader.isFaxRunning()) {
				return true;
			}
			return false;
		}
		
		/**
		 * Waits for the given time or until a stop request wakes the thread.
		 * @param millis Time to sleep in milliseconds
		 */
		private synchronized void sleepForAndWaitForStopRequest(long millis) {
			try {
				wait(millis);
			} catch (InterruptedException e) {}
		}
		
		/**
		 * Blocks till the thread is stopped.
		 */
		public void waitForThreadToStop() {
			synchronized (this) {
				while (_running) {
					if (logger.isDebugEnabled()) {
						logger.debug("Waiting for copier monitoring thread to stop ...");
					}
					try {
						// The timed wait re-checks _running every 5 seconds at most, even if a
						// notification is missed.
						this.wait(5000); 
					} catch (InterruptedException e) {}
				}
			}			
		}
		
		/**
		 * Determines if monitoring should continue. Monitoring continues if no stop
		 * was requested, if a copy job is in progress and the stop should wait for it,
		 * or if a non-copier function is running and no copy job has been seen yet.
		 * 
		 * @return true if monitoring should continue
		 */
		private synchronized boolean continueMonitoring() {
			
			boolean bContinue = continueMonitoringNoSNMPChecks();
			
			if (bContinue) { 
				return true;
			}

			// After a stop, a running print, scan or fax keeps monitoring alive only until at
			// least one copy job has been recorded.
			boolean isNonCopierFunctionRunning = isNonCopierFunctionRunning();			
			if (isNonCopierFunctionRunning) {
				int completedCopyJobs = getCompletedCopierJobs().size();
				
				if (completedCopyJobs > 0) {
					// We have detected a copy job and are no longer waiting
					logger.debug("Non-copier function is running, but we've seen copy jobs. ");
					bContinue = false;
				} else {
					// No copy jobs have been seen yet
					logger.debug("Waiting to stop but a non-copier function is running, and have not seen a copy job.");
					bContinue = true;
				}
			}
			
			return bContinue;
		}
		
		private synchronized boolean continueMonitoringNoSNMPChecks() {
			if (!_stopRequested) {
				return true;
			}
			
			if (_stopButWaitForCurrentJobToComplete && isCopyingInProgress()) {
				return true;
			}
			
			return false;
		}
		
		/**
		 * Request to stop the copy monitoring thread. The thread always lets the
		 * current copy job complete before stopping.
		 * @param waitForCurrentJobToComplete Only logged.
		 */
		public synchronized void requestStop(boolean waitForCurrentJobToComplete) {
			if (logger.isDebugEnabled()) logger.debug("Requesting copier monitor thread to stop. In progress: " + isCopyingInProgress() + " Wait to complete: " + waitForCurrentJobToComplete); 
			_stopRequested = true;
			// The flag is always set, whatever the argument. Every stop therefore lets an
			// in-progress copy job finish first.
			_stopButWaitForCurrentJobToComplete = true;
			notifyAll(); // Wake the polling loop.
		}
		
		public synchronized final boolean isCopyingInProgress() {
			// A copy job is in progress exactly when start counters are held.
			return _sessionStatus.getCurrentJobStartCopyCount() != null;
		}
		
		private synchronized final void setDeviceCurrentlyInUse(boolean deviceCurrentlyInUse) {
			// The time is only updated while the device is in use, so it keeps the time of the
			// last busy poll.
			if (deviceCurrentlyInUse) _deviceLastInUseTime = System.currentTimeMillis();
		}

		/**
		 * The completed copy jobs.
		 * NOTE - It is expected that the contents of this collection are NEVER MODIFIED. A defensive
		 * copy is made before it is handed out.
		 * @return a copy of the completed copy jobs
		 */
		public synchronized final List getCompletedCopierJobs() {
			// A copy is returned so that callers can iterate it without holding the thread's lock.
			return new ArrayList(_sessionStatus.getCompletedJobs());
		}


		/**
		 * The last time that the device was detected as being in use.
		 * @return the last in use time in epoch ms
		 */
		public synchronized final long getDeviceLastInUseTime() {
			return _deviceLastInUseTime;
		}

	}
}
