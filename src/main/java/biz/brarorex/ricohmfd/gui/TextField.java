/*
 * A labelled input made of two buttons, where pressing either one opens the soft keyboard
 * preloaded with the current text. The keyboard result goes through setText, which stores the real
 * text and shows it, masked with asterisks for password fields and padded to the button width.
 * layout places the buttons and adds them to a window. acceptInputFromHardKeys adds digit entry
 * and deletion from the device keys on the owner window.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import jp.co.velralio.dsdk.panel.Color;
import jp.co.velralio.dsdk.panel.HorizontalAlignment;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;
import jp.co.velralio.dsdk.panel.event.KeyEvent;
import jp.co.velralio.dsdk.panel.event.KeyListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TextField {

	private static final Logger logger = Logger.getLogger(TextField.class);

	private final boolean _passwordField;
	/**
	 * Always true, so the text is always left-aligned and padded rather than centred.
	 */
	private final boolean _leftAlign = true;
	private final Button _labelButton;
	private final Button _textButton;
	/**
	 * The real entered value; the button label may be masked or padded, so read the text through
	 * getText, not the label.
	 */
	private String _enteredText = "";
	private Window _owner;

	public TextField(final Window owner, final String fieldLabel, final boolean passwordField) {
		_owner = owner;
		_labelButton = BaseDialog.newButton(fieldLabel);
		_passwordField = passwordField;

		_textButton = BaseDialog.newButton("");
		_textButton.setAttributeColor(BaseDialog.newAttributeColor(Color.BLACK, Color.WHITE));
		_textButton.setShape(BaseDialog.BUTTON_SHAPE_NONE);
		_textButton.setHorizontalAlignment(_leftAlign? HorizontalAlignment.LEFT : HorizontalAlignment.CENTER);

		ActionListener editListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {

				if (logger.isDebugEnabled()) {
					logger.debug("Activating keyboard for: " + fieldLabel);
				}
				reportActivity("show keyboard");

				// Any exception while opening the keyboard restarts the controller, with the field
				// label in the error message.
				try {
					RicohUtils.displaySoftKeyboard(
							owner,
							fieldLabel,
							_enteredText,
							100,
							passwordField,
							new RicohUtils.SoftKeyboardResultListener() {
								public void result(String text) {
									// A null result leaves the current text unchanged.
									if (text != null) {
										setText(text);
										if (logger.isDebugEnabled()) {
											logger.debug("Input for field: " + fieldLabel + ": " + _textButton.getLabel());
										}
									}
								}
							});
				} catch (Exception e) {
					Controller.getInstance().restartDueToError(
							"Error occurred opening keyboard for: " + fieldLabel + ". " + e.getMessage(), e);
				}
			}
		};
		_labelButton.addActionListener(editListener);
		_textButton.addActionListener(editListener);
	}

	private void reportActivity(String reason) {
		Controller c = Controller.getInstance();
		// The controller may not exist, in which case no activity is reported.
		if (c != null) {
			 c.reportActivity(reason);
		}
	}

	public void layout(Window owner, int x, int y, int minLabelWidth, int width, int height) {
		
		int space = BaseDialog.getSpace();
		// Example: with width 600, minimum 150 and space 10, the label is max(150, 200) = 200 px
		// and the text button is 390 px wide, starting at x + 210.
		int labelWidth = Math.max(minLabelWidth, width / 3);
		int textWidth = width - space - labelWidth;

		_labelButton.setBounds(x, y, labelWidth, height);
		owner.add(_labelButton);

		_textButton.setBounds(x + labelWidth + space, y, textWidth, height);
		owner.add(_textButton);
	}
	
	public void layout(Window owner, int x, int y, int width, int height) {
		layout(owner, x, y, 0, width, height);
	}

	public void setText(String v) {
		// Null becomes empty, so getText never returns null after this.
		if (v == null) { v = ""; }
		_enteredText = v;
		String labelText = v;
		if (_passwordField) {
			// The mask has one asterisk per character, so "abc" shows as "***".
			labelText = StringUtils.leftPad("", v.length(), "*");
			displayText(labelText);
		} else {
			displayText(v);
		}
	}
	
	public void acceptInputFromHardKeys() {
		_owner.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent event) {}

			public void keyReleased(KeyEvent event) {
				int keyCode = event.getKeyCode();
				
				// backspace key
				if (keyCode == 33) {
					reportActivity("key release");
					RicohUtils.keyPressBeep(_owner);
					// Removes the last character; on empty text, Math.max keeps this at
					// substring(0, 0) instead of throwing.
					setText(getText().substring(
							0,
							Math.max(0, getText().length() - 1)));
				}
			}

			public void keyTyped(KeyEvent event) {
				int keyCode = event.getKeyCode();
				// digit keys 0 - 9
				if (keyCode >= 0 && keyCode <= 9) {
					reportActivity("key typed");
					RicohUtils.keyPressBeep(_owner);
					// Key codes 0 to 9 are used directly as the digit to append.
					setText(getText() + String.valueOf(keyCode - 0));
				}
			}
		});
	}

	private void displayText(String text) {
		String formattedText = text;
		// Blank text is shown unchanged; other text is padded to the button's width in characters
		// minus 4.
		if (StringUtils.isNotBlank(text)) {
			if (_leftAlign) {
				formattedText = StringUtils.rightPad(
						text,
						BaseDialog.calcWidthInChars(_textButton.getWidth()) - 4);
			} else {
				formattedText = StringUtils.center(
						text,
						BaseDialog.calcWidthInChars(_textButton.getWidth()) - 4);
			}
		}
		_textButton.setLabel(formattedText);
		_textButton.repaint();
	}
	
	public String getText() {
		return _enteredText;
	}

	public void setVisible(boolean b) {
		_labelButton.setVisible(b);
		_textButton.setVisible(b);
	}	
}
