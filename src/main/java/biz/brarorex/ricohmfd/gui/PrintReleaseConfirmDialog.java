/*
 * Shows the details of one held print job and lets the user release or cancel it, on a screen
 * opened from a PrintReleaseJobsDialog. showAndStart lays out label rows from top to bottom using
 * a running Y offset, adds print and cancel buttons, starts printer status checks on a timer, and
 * then shows the window. Print goes through releasePrintJob and cancel through cancelPrintJob;
 * both talk to the server connection, close this window when they succeed, and ask the parent to
 * refresh its job list. Anything thrown from either button handler is passed to the controller's
 * restartDueToError, and dispose stops the status timer.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Timer;

import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PrintReleaseConfirmDialog extends BaseDialog {
	private static final Logger logger = Logger.getLogger(PrintReleaseConfirmDialog.class);
	
	/**
	 * Job whose details are shown; its printJobId is sent to the server on release or cancel.
	 */
	private ServerConnection.HeldPrintJob _job;
	/**
	 * Kept as a field so releasePrintJob can change its label while the request runs and restore
	 * it if the release fails.
	 */
	private Button _printButton;
	/**
	 * Parent list whose refreshJobList is called after a cancel or a successful release.
	 */
	private PrintReleaseJobsDialog _parent;
	
	/**
	 * Passed to setupPrinterStatusChecks and cancelled in dispose, so the status checks stop when
	 * the window closes.
	 */
	private final Timer _snmpStatusUpdate = new Timer();
	
	/**
	 * Only stores the parent and job; no widgets exist until showAndStart runs.
	 */
	public PrintReleaseConfirmDialog(PrintReleaseJobsDialog parent, ServerConnection.HeldPrintJob job) {
		super(parent);
		_parent = parent;
		_job = job;
	}
	
	@Override
	public boolean showAndStart() {
		
		if (logger.isDebugEnabled()) logger.debug("Confirm release/cancel of job: " + _job);
		
		addTitleBar(ClientConfig.getString("PrintReleaseConfirmDialog.confirm"));
		addFooterBar();

		final Button backButton = newButton(ClientConfig.getString("back"));
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(jp.co.velralio.dsdk.panel.event.ActionEvent e) {
				reportActivity("button: back");
				RicohUtils.closeAndCleanupWindow(PrintReleaseConfirmDialog.this);
			}
		});
		addExitButton(backButton); 
		
		// Running vertical cursor: after each row is placed it advances by that row's height plus
		// spacing.
		int currentY = getTitleBarHeight() + getSpace();
		
		int x,y;
		
		int labelWidth = getWidth() - (2 * getBorderSpace());  

		Label l = newLabel(ClientConfig.getString("PrintReleaseConfirmDialog.print-job-details"));
		x = getBorderSpace();
		y = currentY;
		l.setBounds(x, y, labelWidth, LABEL_HEIGHT);
		add(l);
		
		currentY += (l.getHeight() + getSpace());
		
		// rightPad pads each caption to 15 characters so the values start at the same character
		// position; a caption already longer than this is not cut.
		final int nameWidth = 15;
		
		x = getBorderSpace()*2;
		// Detail rows are separated by half the normal spacing.
		int gap = getSpace()/2;
		
		labelWidth = getWidth() - (3*getBorderSpace());
		l = newLabel(StringUtils.rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.document"), nameWidth) +_job.documentName);
		y = currentY;
		l.setBounds(x, y, labelWidth, LABEL_HEIGHT);
		add(l);
		currentY += (l.getHeight() + gap);
		
		// Small panels use two columns, with time and pages on one row. When cost is shown, the
		// second row holds cost and printed-by, so the client machine is left out.
		if (ClientConfig.getInstance().isDevicePanelSmall())
		{
			currentY += getSpace();
			
			// The pattern gives a 12-hour time with no date, for example "3:07 PM".
			DateFormat df = new SimpleDateFormat("h:mm a");
			l = newLabel(StringUtils.rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.time"), nameWidth) +df.format(_job.time));
			y = currentY;
			x = getBorderSpace()*2;
			l.setBounds(x, y, labelWidth, LABEL_HEIGHT);
			add(l);

			x = getWidth()/2 + getBorderSpace();
			l = newLabel(StringUtils.rightPad(ClientConfig.getString("EnableMFPDialog.pages"), nameWidth) +_job.pages);
			l.setBounds(x, y, labelWidth, LABEL_HEIGHT);
			add(l);
			
			currentY += (l.getHeight() + gap);
			y = currentY;
			
			if (ClientConfig.getInstance().isShowCost()) {
				x = getBorderSpace()*2;
				l = newLabel(StringUtils.rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.cost"), nameWidth) +_job.formattedCost);
				l.setBounds(x, y, labelWidth, LABEL_HEIGHT);
				add(l);
				
				x = getWidth()/2 + getBorderSpace();
				l = newLabel(StringUtils.rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.printed-by"), nameWidth) +_job.printedByUser);
				l.setBounds(x, y, labelWidth, LABEL_HEIGHT);
				add(l);	
			} else {
				x = getBorderSpace()*2;			
				l = newLabel(StringUtils.rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.printed-by"), nameWidth) +_job.printedByUser);
				l.setBounds(x, y, labelWidth, LABEL_HEIGHT);
				add(l);
				
				x = getWidth()/2 + getBorderSpace();
				l = newLabel(StringUtils.rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.client"), nameWidth) +_job.clientMachine);
				l.setBounds(x, y, labelWidth, LABEL_HEIGHT);
				add(l);
			}
			
			// Adds double spacing after the last detail row, before the buttons.
			currentY += (l.getHeight() + getSpace()*2);
	 	} else {
			// Larger panels put one detail per row in a single column, and the cost row is added
			// only when isShowCost is true.
			DateFormat df = new SimpleDateFormat("h:mm a");
			l = newLabel(StringUtils.rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.time"), nameWidth) +df.format(_job.time));
			y = currentY;
			x = getBorderSpace()*2;
			l.setBounds(x, y, labelWidth, LABEL_HEIGHT);
			add(l);
			
			currentY += (l.getHeight() + gap);
			y = currentY;
			l = newLabel(StringUtils.rightPad(ClientConfig.getString("EnableMFPDialog.pages"), nameWidth) +_job.pages);
			l.setBounds(x, y, labelWidth, LABEL_HEIGHT);
			add(l);
	
			currentY += (l.getHeight() + gap);
			
			if (ClientConfig.getInstance().isShowCost()) {
				y = currentY;
				l = newLabel(StringUtils.rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.cost"), nameWidth) +_job.formattedCost);
				l.setBounds(x, y, labelWidth, LABEL_HEIGHT);
				add(l);
	
				currentY += (l.getHeight() + gap);
			}
			
			y = currentY;
			l = newLabel(StringUtils.rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.printed-by"), nameWidth) +_job.printedByUser);
			l.setBounds(x, y, labelWidth, LABEL_HEIGHT);
			add(l);
			
			currentY += (l.getHeight() + gap);
			y = currentY;
			l = newLabel(StringUtils.rightPad(ClientConfig.getString("PrintReleaseConfirmDialog.client"), nameWidth) +_job.clientMachine);
			l.setBounds(x, y, labelWidth, LABEL_HEIGHT);
			add(l);
			
			currentY += (l.getHeight() + getSpace()*2);
		}
		
		// Both buttons are 200 wide. Print starts at the border and cancel sits one space to its
		// right, on the same row.
		_printButton = newButton(ClientConfig.getString("PrintReleaseConfirmDialog.print"));
		_printButton.setShape(BaseDialog.BUTTON_SHAPE_GREEN);
		x = getBorderSpace();
		_printButton.setBounds(x, currentY, 200, getButtonHeight());
		_printButton.addActionListener(new ActionListener() {
			public void actionPerformed(jp.co.velralio.dsdk.panel.event.ActionEvent ev) {
				// Catching Throwable sends any failure, including a server error, to a controller
				// restart instead of leaving the dialog in a half-updated state.
				try
				{
					reportActivity("button: print");
					releasePrintJob();
				} catch (Throwable e) { 
					getController().restartDueToError("Error releasing print job. " + e.getMessage(), e); 
				}				
			}
		});
		add(_printButton);
		
		x += _printButton.getWidth() + getSpace();
		Button cb = newButton(ClientConfig.getString("PrintReleaseConfirmDialog.cancel"));
		cb.setShape(BaseDialog.BUTTON_SHAPE_RED);
		cb.setBounds(x, currentY, 200, getButtonHeight());
		cb.addActionListener(new ActionListener() {
			public void actionPerformed(jp.co.velralio.dsdk.panel.event.ActionEvent ev) {
				try
				{
					reportActivity("button: cancel");
					cancelPrintJob();
				} catch (Throwable e) { 
					getController().restartDueToError("Error cancelling print job. " + e.getMessage(), e); 
				}				
			}
		});
		add(cb);
		
		currentY += (cb.getHeight() + getSpace());
		
		// Starts periodic status checks on _snmpStatusUpdate for this window.
		RicohUtils.setupPrinterStatusChecks(_snmpStatusUpdate, this);
		
		show();
		                     
		return true;
	}
	
	/**
	 * Cancels the job on the server for the logged-in user. If the call throws, the window stays
	 * open and the button handler's catch restarts the controller. Here the window closes before
	 * the parent refreshes.
	 */
	protected void cancelPrintJob() {
		
		if (logger.isDebugEnabled()) logger.debug("Cancelling job: " + _job);
		
		String userName = ClientGlobal.getInstance().getLoggedInUserName();
		
		getConnection().cancelReleaseStationJob(userName,_job.printJobId);
		
		// If we've successfully cancelled the job refresh the jobs and go back to the jobs list
		RicohUtils.closeAndCleanupWindow(this);
		_parent.refreshJobList();
	}
	
	/**
	 * Shows a queueing label, pauses 250 ms on the thread running the button handler (an interrupt
	 * just ends the pause early), and then asks the server to release the job.
	 */
	private void releasePrintJob() {
		
		if (logger.isDebugEnabled()) logger.debug("Releasing job: " + _job);
		
		// Release
		_printButton.setLabel(ClientConfig.getString("PrintReleaseConfirmDialog.queueing"));
		_printButton.repaint();
		
		try { Thread.sleep(250); } catch (InterruptedException e) { }
		
		String userName = ClientGlobal.getInstance().getLoggedInUserName();
		
		Hashtable res = getConnection().releaseReleaseStationJob(userName, _job.printJobId);
		
		// The response is read as a Hashtable, and its "status" entry is cast to String.
		String status = (String)res.get("status");
		
		// On success the parent list is refreshed before this window closes.
		if ("SUCCESS".equals(status)) {
			_parent.refreshJobList();
			RicohUtils.closeAndCleanupWindow(this);
		} else {
			// Problem with releasing the print job
			_printButton.setLabel(ClientConfig.getString("PrintReleaseConfirmDialog.print"));
			_printButton.repaint();
			
			String msg;
			// Example: with status "ERROR" and a blank statusMessage, msg becomes the misc-fail
			// text followed by " ERROR". A missing status appends "null".
			if ("NO_CREDIT".equals(status)) {
				msg = ClientConfig.getString("PrintReleaseConfirmDialog.insufficient-credit");
			} else {
				msg = (String)res.get("statusMessage");
				if (StringUtils.isBlank(msg)) {				
					msg = ClientConfig.getString("PrintReleaseConfirmDialog.misc-fail") + " " + status;
				}
			}
			
			// The confirm dialog stays open under the message, with its label restored, so the
			// user can try printing again or cancel.
			MessageDialog md = new MessageDialog(this);
			md.showMessage(ClientConfig.getString("PrintReleaseConfirmDialog.cannot-print"), msg);
		}
		
	}
	
	/**
	 * Stops the status-check timer before the normal window disposal.
	 */
	public void dispose() {
		_snmpStatusUpdate.cancel();
		super.dispose();
	}
}
