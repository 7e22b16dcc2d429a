/*
 * Opening screen for held print jobs. It builds a hidden "no waiting jobs" message and a
 * go-to-device button, shows the window, and then fetches the logged-in user's jobs. If any jobs
 * are found, it hides those widgets and opens a PrintReleaseJobsDialog with the jobs and optional
 * balance text. If none are found, it shows the message and button and schedules a one-shot retry
 * in 5 seconds on _jobTimer. Polling therefore repeats until jobs appear or dispose cancels the
 * timer.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velralio.dsdk.panel.HorizontalAlignment;
import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.VerticalAlignment;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

public class PrintReleaseDialog extends BaseDialog {
	static final Logger logger = Logger.getLogger(PrintReleaseDialog.class);
	
	/**
	 * Single timer for all retry polls; dispose cancels it.
	 */
	private final Timer _jobTimer = new Timer();	
	/**
	 * Most recently scheduled retry, cancelled once jobs are found.
	 */
	private TimerTask _refreshTask = null;
	private LabelArea _description;
	private Button _useDevice = null;
	
	
	public PrintReleaseDialog(Window parent) {
		super(parent);
	}
	
	@Override
	public boolean showAndStart() {
		
		addTitleBar(ClientConfig.getString("PrintReleaseDialog.held-print-jobs"));
		addExitButton();
		addFooterBar();
			
		int buttonHeight = getButtonHeight();
		int gap = getSpace();
		// The button row sits one button height below the vertical middle, and the message fills
		// the space above it. Example: height 480, button 60, space 10 gives bottomButtonsY 300,
		// labelY 230 and a message height of 60.
		int bottomButtonsY = (getHeight()/2) + buttonHeight;
	
		int labelY = bottomButtonsY - gap - buttonHeight;
		String desc = ClientConfig.getString("PrintReleaseDialog.no-waiting-jobs");
		int wallSpace = getBorderSpace();
		int labelAreaWidth = getWidth() - (2*wallSpace);  
		String[] lines = splitTextForWidth(labelAreaWidth,desc);
		int labelAreaHeight = bottomButtonsY-labelY-gap;
		_description = newLabelArea(lines);
		_description.setHorizontalAlignment(HorizontalAlignment.CENTER);
		_description.setVerticalAlignment(VerticalAlignment.MIDDLE);
		_description.setBounds(wallSpace, labelY, labelAreaWidth, labelAreaHeight);
		_description.setVisible(false);
		add(_description);
		
		// Half the inner width minus one space, centred. Example: width 800, border 20, space 10
		// gives width 375 at x 212.
		int buttonWidth = (getWidth() - (2*getBorderSpace()) - getSpace())/2;
		_useDevice = newButton(ClientConfig.getString("SelectPrintOrCopyDialog.goto-device"));
		_useDevice.addActionListener(new ActionListener() {
			public void actionPerformed(jp.co.velralio.dsdk.panel.event.ActionEvent e) {
				reportActivity("button: to-device");
				getController().handleCopierAccountSelection();
			}
		});
		_useDevice.setBounds((getWidth()-buttonWidth)/2, bottomButtonsY, buttonWidth, buttonHeight);
		_useDevice.setVisible(false);
		add(_useDevice);

		show();
		
		// Jobs are fetched only after show, so the window is already on screen during the server
		// call.
		retrieveAndDisplayJobs();
		
		return true;
	}

	/**
	 * Runs from showAndStart and again from each retry task on the timer thread.
	 */
	protected void retrieveAndDisplayJobs() {
		try {
			List jobs;
			ClientGlobal cg = ClientGlobal.getInstance();
			String balanceText;
			
			ServerConnection.UserDetails userDetails = cg.getLoggedInUserDetails();
			// With no logged-in user details the list is empty, which shows the no-jobs info and
			// schedules another poll.
			if (userDetails == null) {
				jobs = new ArrayList();
				balanceText = null;
			} else {			
				jobs = getConnection().getUserReleaseStationJobs(userDetails.userName, -1, -1);
				
				// If the user is restricted with a balance show how much credit they have left.
				if (userDetails.canChargePersonal && !userDetails.canChargeSharedFromList && !userDetails.canChargeSharedWithCode && userDetails.restricted) {
					userDetails = getConnection().getUserDetails(userDetails.userName);
					balanceText = ClientConfig.getInstance().formatBalance(userDetails.balance);
				} else {
					balanceText = null;
				}
			}
			
			if (logger.isDebugEnabled()) logger.debug("Release station job count: " + jobs.size());
			
			if (jobs.size() == 0) {
				
				displayNoJobsInfo();
				
			} else {
				_description.setVisible(false);
				_description.repaint();
				_useDevice.setVisible(false);
				_useDevice.repaint();
				// Cancels any pending retry so it does not fire while the jobs dialog is open.
				TimerTask t = _refreshTask;
				if (t != null) {
					t.cancel();
				}
				PrintReleaseJobsDialog d = new PrintReleaseJobsDialog(this, jobs, balanceText);
				d.showAndStart();
			}		
		} catch (Throwable e) { 
			getController().restartDueToError("Error retrieving release station jobs: " + e.getMessage(), e); 
		}
	}
	
	/**
	 * After the timer is cancelled, a later schedule call throws IllegalStateException, which
	 * displayNoJobsInfo handles.
	 */
	public void dispose() {
		_jobTimer.cancel();
		super.dispose();
	}
	
	/**
	 * Each call creates and schedules a new one-shot task, 5000 ms later, that repeats the fetch.
	 * The message and button become visible only if scheduling succeeded.
	 */
	protected void displayNoJobsInfo() {
		// create task to retrieve the jobs again in 5 seconds
		_refreshTask = new TimerTask() {
			public void run() {
				try {
					retrieveAndDisplayJobs();
				} catch(Throwable t) {
					logger.error("Error running job refresh." + t.getMessage(), t);
				}
			}
		};	
		try {
			_jobTimer.schedule(_refreshTask, 1000*5);
		} catch (IllegalStateException e) {
			// dispose cancelled the timer while this poll waited on the server: polling ends
			return;
		}
		
		// set description and button to visible
		_description.setVisible(true);
		_description.repaint();
		_useDevice.setVisible(true);
		_useDevice.repaint();
	}
}
