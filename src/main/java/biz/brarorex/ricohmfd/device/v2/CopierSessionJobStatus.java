/*
 * Holds a user session's copy-job state, made up of a list of completed jobs and the copy counts
 * captured when the current job started. It saves and loads this state with Java serialization to
 * a file under the configured home directory. save and loadFromDisk both call getJobStatusFile
 * with no suffix, so they share the single file that deleteSavedStatus removes. Disk failures are
 * logged; a failed load returns null rather than throwing.
 */
package biz.brarorex.ricohmfd.device.v2;

import biz.brarorex.extdevice.client.ToStringBuilder;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.snmp.CopyCounts;
import biz.brarorex.ricohmfd.utils.IOUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class to keep track of state of current job and list of jobs that were
 * completed during the user's session. This status can be stored to and
 * loaded from disk.
 */
class CopierSessionJobStatus implements Serializable {

	private static final Logger logger = Logger.getLogger(CopierSessionJobStatus.class);
	private static final long serialVersionUID = 1L;
	private static final String JOB_STATUS_FILE = "copy-job-status-v2";
    /**
     * The no-argument constructor wraps this in a synchronized list, while the other constructor
     * keeps whatever list it is given.
     */
    private final List _completedJobs;
    private CopyCounts _currentJobStartCopyCount;

    /**
     * Stores the given list reference itself, so later changes the caller makes to that list show
     * up here.
     */
    public CopierSessionJobStatus(List completedJobs, CopyCounts currentJobStartCopyCount) {
    	_completedJobs = completedJobs;
        _currentJobStartCopyCount = currentJobStartCopyCount;
    }

    public CopierSessionJobStatus() {
        _completedJobs = Collections.synchronizedList(new ArrayList());
    }

    public synchronized void reset() {
        _completedJobs.clear();
        // After reset the start count is null, just as it is after the no-argument constructor.
        _currentJobStartCopyCount = null;
    }

    public void save() {
        saveToDisk(null);
    }

    /**
     * Get the serialized status of the task from the persistence file using the
     * default file name.
     */
    public static CopierSessionJobStatus loadFromDisk() {
        return loadFromDisk(null);
    }

    /**
     * A null suffix selects the default file, and write failures are logged and swallowed, so
     * callers cannot tell whether the save succeeded.
     */
    private void saveToDisk(String nameSuffix) {
        File file = getJobStatusFile(nameSuffix);
        try {
            IOUtils.serializeObjectToFile(file, this);
        }
        catch(Exception e) {
            logger.error("Error writing job status file: " + file.getAbsolutePath() + ". " + e.getMessage(), e);
        }
    }

    private static CopierSessionJobStatus loadFromDisk(String nameSuffix) {
        File file = getJobStatusFile(nameSuffix);

        // A missing path or a directory both yield null, as does any read or cast failure below.
        if(!file.exists() || !file.isFile()) {
        	logger.debug("Job details file does not exist.");
            return null;
        }
        else {
            try {
                return (CopierSessionJobStatus)IOUtils.deserializeObjectFromFile(file);
            }
            catch(Exception e) {
                logger.error("Error reading job status file: " + file.getAbsolutePath() + ". " + e.getMessage(), e);
                return null;
            }
        }
    }

    public static void deleteSavedStatus() {
        File file = getJobStatusFile(null);
        // Not error checking..
        file.delete();
    }

    private static File getJobStatusFile(String nameSuffix) {
        ClientConfig config = ClientConfig.getInstance();
        // With home directory H, a null suffix gives H/copy-job-status-v2 and the suffix "a" gives
        // H/copy-job-status-v2-a.
        return new File(config.getHomeDirectory(), JOB_STATUS_FILE + (nameSuffix != null ? "-" + nameSuffix : ""));
    }

    /**
     * Returns the live list, not a copy, so callers can add completed jobs to it directly.
     */
    public final synchronized List getCompletedJobs() {
        return _completedJobs;
    }

    public final synchronized CopyCounts getCurrentJobStartCopyCount() {
        return _currentJobStartCopyCount;
    }

    public final synchronized void setCurrentJobStartCopyCount(CopyCounts currentJobStartCopyCount) {
        _currentJobStartCopyCount = currentJobStartCopyCount;
    }

    public String toString() {
        return new ToStringBuilder("CopierSessionJobStatus")
            .append("completedJobs", _completedJobs)
            .append("currentJobStartCopyCount", _currentJobStartCopyCount)
            .toString();
    }

}
