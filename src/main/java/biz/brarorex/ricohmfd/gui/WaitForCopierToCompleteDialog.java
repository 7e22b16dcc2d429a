/*
 * A wait dialog with a title, a footer and a multi-line label area filling the body between them.
 * updateStatusText replaces the area's whole contents with new text, splitting it across rows.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;

import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;

import org.apache.log4j.Logger;

public class WaitForCopierToCompleteDialog extends BaseDialog {

	private static final Logger logger = Logger.getLogger(WaitForCopierToCompleteDialog.class);

	private LabelArea _statusLabel;

	public WaitForCopierToCompleteDialog(Window parentWindow) {
		super(parentWindow, false);

		this.addTitleBar(ClientConfig.getString("WaitForCopierToCompleteDialog.please-wait"));
		this.addFooterBar();

		_statusLabel = BaseDialog.newLabelArea(null);

		int yPos = BaseDialog.getTitleBarHeight() + BaseDialog.getBorderSpace();

		_statusLabel = BaseDialog.newLabelArea(null);
		// The height leaves room below for one button row, a space and the border.
		_statusLabel.setBounds(
				BaseDialog.getBorderSpace(),
				yPos,
				this.getWidth() - 2 * BaseDialog.getBorderSpace(),
				this.getHeight() - yPos		-
							BaseDialog.getSpace() - BaseDialog.getButtonHeight() -
								BaseDialog.getBorderSpace());
		this.add(_statusLabel);
	}

	public boolean showAndStart() {
		this.show();
		return true;
	}

	/**
	 * Synchronized so that two updates cannot mix their rows. Removing row 0 once per row empties
	 * the area before the new text is split in, and null text becomes empty.
	 */
	public synchronized void updateStatusText(String text) {
		
		logger.debug("Update status: " + text);
		if (_statusLabel != null) {
			
			if (text == null) {
				text = "";
			}
			
			int rows = _statusLabel.getRows();
			for (int i = 0; i < rows; i++) {
				_statusLabel.removeText(0); // remove top line
			}
			
			splitAndAddTextToLabelArea(_statusLabel, text);
			
			repaint();
		}
	}
}
