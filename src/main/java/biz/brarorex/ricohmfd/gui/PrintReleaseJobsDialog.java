/*
 * Shows the logged-in user's held print jobs as a paged list of buttons under a column header,
 * with a Go to Device button and, when allowed, a Print All button below. showAndStart must run
 * first: it computes the column widths that formatRow uses and creates the job buttons that
 * redrawPage fills. redrawPage records the first visible job index in _startItemIndex, and
 * selectJob adds the pressed button's number to it to find the job. refreshJobList and
 * releaseAllJobs go back to the server for jobs. A timer runs printer status checks until dispose
 * cancels it.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.util.Hashtable;
import java.util.List;
import java.util.Timer;

import jp.co.velralio.dsdk.panel.Color;
import jp.co.velralio.dsdk.panel.Component;
import jp.co.velralio.dsdk.panel.Container;
import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PrintReleaseJobsDialog extends PagedDialog {

	private static final Logger logger = Logger.getLogger(PrintReleaseJobsDialog.class);

	// The number of job rows shown on a page
	private final int JOBS_PER_PAGE = 5;
	/**
	 * Used instead of JOBS_PER_PAGE when the device panel is the small type.
	 */
	private final int JOBS_PER_PAGE_SMALL = 3;
	private PrintReleaseDialog _printRelease;
	/**
	 * Holds ServerConnection.HeldPrintJob objects, cast on each read; refreshJobList replaces the
	 * whole list.
	 */
	private List _printJobs;
	private String _balanceText;
	private Button _jobButtons[];
	/**
	 * Index into _printJobs of the job on the first button; it changes with each page shown.
	 */
	private int _startItemIndex;

	/**
	 * Column widths in characters, set in showAndStart; formatRow relies on them being set.
	 */
	private int _columnCount;
	private int _colPagesChars;
	private int _colCostChars;
	private int _colDocNameChars;
	
	/**
	 * Passed to the printer status setup in showAndStart and cancelled in dispose.
	 */
	private final Timer _snmpStatusUpdate = new Timer();

	public PrintReleaseJobsDialog(PrintReleaseDialog parentWindow, List printJobs, String balanceText) {
		super(parentWindow);
		_printRelease = parentWindow;
		_printJobs = printJobs;
		_balanceText = balanceText;
	}

	public boolean showAndStart() {
		
		ClientConfig conf = ClientConfig.getInstance();
		
		this.addTitleBar(ClientConfig.getString("PrintReleaseDialog.held-print-jobs")
				+ (_balanceText != null?("     " + ClientConfig.getString("EnableMFPDialog.balance")+" " + _balanceText) : ""));
		this.addExitButton();
		this.addFooterBar();

		int currentY = BaseDialog.getTitleBarHeight() + BaseDialog.getSpace();

		// The header and job buttons share this width, which leaves room for the paging controls
		// on the right.
		final int jobButtonLabelsWidth = this.getWidth() - BaseDialog.getBorderSpace() - this.PAGING_CONTROL_WIDTH;

		_columnCount = 3;
		int buttonWidthInCharacters = BaseDialog.calcWidthInChars(jobButtonLabelsWidth) - 2; // minus two for left and right borders
		// Example: 60 characters minus 2 borders gives 58, minus 2 delimiters gives 56; with cost
		// shown the name column gets 56 - (10 + 10) = 36, and without it 46.
		buttonWidthInCharacters -= (_columnCount - 1); // remove space for delimiter characters

		_colPagesChars = 10;
		_colCostChars = ClientConfig.getInstance().isShowCost()? 10 : 0;
		_colDocNameChars = buttonWidthInCharacters - (_colCostChars + _colPagesChars);
		
		int jobSpace = BaseDialog.getSpace()/2 - 1;

		// The header goes through the same formatRow as the job rows, so the headings line up with
		// the columns below.
		Label titleLabel = BaseDialog.newLabel(" "+formatRow(
				ClientConfig.getString("PrintReleaseJobsDialog.document-name"),
				ClientConfig.getString("PrintReleaseJobsDialog.pages"),
				ClientConfig.getString("PrintReleaseJobsDialog.cost")));
		
		titleLabel.setBounds(
				BaseDialog.getBorderSpace(),
				currentY,
				jobButtonLabelsWidth,
				33);
		
		final Color titleBackgroundColor = new Color(119, 119, 119);
		titleLabel.setAttributeColor(BaseDialog.newAttributeColor(Color.WHITE, titleBackgroundColor));
		this.add(titleLabel);
		
		// On a small panel the paging controls start level with the header; otherwise they start
		// below it.
		int pageStartY = currentY + (conf.isDevicePanelSmall()?0:(titleLabel.getHeight() + jobSpace));
		int pageEndY = conf.isDevicePanelSmall()?
						this.getHeight() - BaseDialog.FOOTER_HEIGHT - BaseDialog.getSpace()
					:
						this.getHeight() - BaseDialog.FOOTER_HEIGHT - BaseDialog.getButtonHeight() - BaseDialog.getSpace()*2;
		addPagingControls(pageStartY, pageEndY);
		currentY += titleLabel.getHeight() + jobSpace;

		final int maxButtonY = this.getHeight() - BaseDialog.FOOTER_HEIGHT - BaseDialog.getButtonHeight()
																			- BaseDialog.getSpace()*2;

		final int jobsPerPage = conf.isDevicePanelSmall()? JOBS_PER_PAGE_SMALL : JOBS_PER_PAGE;

		// The height between the first row and maxButtonY, less the gaps, is split evenly. For
		// example, 300 px with a 4 px gap and 5 rows gives (300 - 16) / 5 = 56; any remainder from
		// the integer division stays unused.
		final int jobButtonHeight = (maxButtonY - currentY - (jobsPerPage-1)*jobSpace)/jobsPerPage;

		_jobButtons = new Button[jobsPerPage];

		for (int i = 0; i < _jobButtons.length; i++) {
			// The listener needs a final copy of the row number, because it cannot capture the
			// loop variable.
			final int buttonNo = i;
			_jobButtons[i] = BaseDialog.newButton("");
			_jobButtons[i].setBounds(
					BaseDialog.getBorderSpace(),
					currentY,
					jobButtonLabelsWidth,
					jobButtonHeight);
			_jobButtons[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					reportActivity("button: job");
					selectJob(buttonNo);
				}
			});
			this.add(_jobButtons[i]);

			currentY += _jobButtons[i].getHeight() + jobSpace;
		}

		currentY -= jobSpace;

		// The count and page size have to be set before displayPage(0) so the first page knows
		// which jobs to show.
		this.setItemCount(_printJobs.size());
		this.setItemsPerPage(_jobButtons.length);
		this.displayPage(0);

		// get the last button used in the jobs list display loop, and use it
		// as a reference point for the bounds of the Print All and
		// Go to Device buttons.

		Button lastJobButton = _jobButtons[jobsPerPage-1];

		// Go to device button
		Button useDevice = BaseDialog.newButton(ClientConfig.getString("SelectPrintOrCopyDialog.goto-device"));
		useDevice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reportActivity("button: to-device");
				getController().handleCopierAccountSelection();
			}
		});
		// Placed one space below the last job row, whatever height the rows were given.
		useDevice.setBounds(
				BaseDialog.getBorderSpace(),
				lastJobButton.getY() + lastJobButton.getHeight() + BaseDialog.getSpace(),
				250,
				BaseDialog.getButtonHeight());
		this.add(useDevice);


		// Print All button. Position is a little hardcoded
		boolean showPrintAll = _printJobs.size() > 0 && ! conf.isReleaseAnyMode();
		if (showPrintAll) {
			Button printAllButton = BaseDialog.newButton(
					ClientConfig.getString("PrintReleaseJobsDialog.print-all"));
			// Right-aligned with the job buttons: its x is the last button's right edge minus its
			// own 125 px width.
			printAllButton.setBounds(
					lastJobButton.getX() + lastJobButton.getWidth() - 125,
					useDevice.getY(),
					125,
					BaseDialog.getButtonHeight());
			printAllButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					reportActivity("button: print-all");
					releaseAllJobs();
				}
			});
			this.add(printAllButton);
		}
		
		RicohUtils.setupPrinterStatusChecks(_snmpStatusUpdate, this);

		this.show();

		return true;
	}

	/**
	 * endItemIndex is inclusive. Example: 12 jobs at 5 per page, page 2 has start 10 and end 11,
	 * so buttons 0 and 1 show jobs 10 and 11 and buttons 2 to 4 are hidden.
	 */
	protected void redrawPage(int page, int startItemIndex, int endItemIndex) {
		_startItemIndex = startItemIndex;
		for (int i = 0; i < _jobButtons.length; i++) {
			Button b = _jobButtons[i];
			int jobIndex = startItemIndex + i;
			if (jobIndex <= endItemIndex) {
				b.setVisible(true);
				ServerConnection.HeldPrintJob job = (ServerConnection.HeldPrintJob)_printJobs.get(jobIndex);
				b.setLabel(formatRow(
						job.documentName,
						String.valueOf(job.pages),
						job.formattedCost));
					
				
			} else {
				b.setVisible(false);
			}
			// Every button is repainted, so stale labels on hidden rows are redrawn too.
			b.repaint();
		}
	}

	/**
	 * Fetches the user's jobs again. If none are left, the parent shows its no-jobs message and
	 * this window closes; otherwise the list goes back to page 0.
	 */
	protected void refreshJobList() {
		String userName = ClientGlobal.getInstance().getLoggedInUserName();
		_printJobs = getConnection().getUserReleaseStationJobs(userName, -1, -1);
		if (_printJobs.size() == 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("No print release station jobs");
			}
			_printRelease.displayNoJobsInfo();

			// cleanup after user
			RicohUtils.closeAndCleanupWindow(this);
			return;
		}
		
		this.setItemCount(_printJobs.size());
		this.setItemsPerPage(_jobButtons.length);
		this.displayPage(0);
	}

	/**
	 * The name is abbreviated to two less than its column width and then padded to the full width,
	 * so at least two spaces separate it from the pages column. Pages and cost are centred, and
	 * the cost column and its delimiter appear only when cost display is on.
	 */
	private String formatRow(String documentName, String pages, String cost) {

		// The buffer is sized for all three columns plus the delimiters.
		StringBuffer sb = new StringBuffer(_colDocNameChars + _colPagesChars + _colCostChars + _columnCount);

		sb.append(StringUtils.rightPad(StringUtils.abbreviate(documentName, _colDocNameChars - 2), _colDocNameChars));
		sb.append('|');
		sb.append(StringUtils.center(String.valueOf(pages), _colPagesChars));
		if (ClientConfig.getInstance().isShowCost()) {
			sb.append('|');
			sb.append(StringUtils.center(cost, _colCostChars));
		}
		return sb.toString();
	}

	/**
	 * The button number is relative to the page, so the page's start index is added to get the
	 * job's place in the list.
	 */
	private void selectJob(int jobButtonNo) {
		ServerConnection.HeldPrintJob job = (ServerConnection.HeldPrintJob) _printJobs.get(_startItemIndex + jobButtonNo);
		PrintReleaseConfirmDialog d = new PrintReleaseConfirmDialog(this, job);
		d.showAndStart();
	}

	/**
	 * The server releases everything at once. On SUCCESS, the released count is shown, and closing
	 * the message returns to copy or print selection. NO_CREDIT gets a fixed message. Any other
	 * status uses the server's statusMessage, or a generic text that includes the status when that
	 * message is blank.
	 */
	protected void releaseAllJobs() {

		ClientGlobal global = ClientGlobal.getInstance();
		ServerConnection conn = getConnection();
		Hashtable res = conn.releaseAllReleaseStationJobs(global.getLoggedInUserName());
		String status = (String) res.get("status");

		if ("SUCCESS".equals(status)) { // all jobs printed
			// This cast assumes that a successful result always carries the jobsReleased value.
			int jobsReleased = ((Integer) res.get("jobsReleased")).intValue();
			// none left to print to this MFD
			MessageDialog md = new MessageDialog(this, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getController().reselectCopyOrPrintForLoggedInUser();
				}
			});
			md.showMessage(
					ClientConfig.getString("PrintReleaseJobsDialog.all-released"),
					ClientConfig.getString("PrintReleaseJobsDialog.successfully-released", new Integer(jobsReleased)));
		} else {

			String msg;
			if ("NO_CREDIT".equals(status)) {
				msg = ClientConfig.getString("PrintReleaseJobsDialog.insufficient-credit-all");
			} else {
				msg = (String) res.get("statusMessage");
				if (StringUtils.isBlank(msg)) {
					msg = ClientConfig.getString("PrintReleaseJobsDialog.misc-fail-all", status);
				}
			}
			MessageDialog md = new MessageDialog(this);
			md.showMessage(ClientConfig.getString("PrintReleaseJobsDialog.cannot-print-all"), msg);
		}
	}
	
	/**
	 * The timer is stopped before the base dispose, so status checks do not keep running against a
	 * closed dialog.
	 */
	public void dispose() {
		_snmpStatusUpdate.cancel();
		super.dispose();
	}
}
