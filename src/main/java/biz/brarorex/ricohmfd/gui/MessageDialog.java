/*
 * Shows a full-size dialog with a title and wrapped message text, optionally with an OK button.
 * Pressing OK or the Enter hard key disposes the dialog first, then calls the listener given at
 * construction, logging anything it throws. One instance can be shown again with a new message
 * because each show method clears the old components. Dialogs are modal unless the three-argument
 * constructor says otherwise.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

public class MessageDialog extends BaseDialog {

  private final static Logger logger = Logger.getLogger(MessageDialog.class);

  /**
   * May be null, in which case OK only disposes the dialog.
   */
  private final ActionListener _listener;
  
  public static int COUNTER = 0;
  
  public MessageDialog(Window window, ActionListener listener, boolean modal) {
    super(window, modal);
    // Places the dialog at the origin with its own current size.
    setBounds(0, 0, getWidth(), getHeight());
    _listener = listener;
  }
  
  public MessageDialog(Window window, ActionListener listener) {
    this(window, listener, true);
  }
  
  public MessageDialog(Window window) {
    this(window, null, true);
  }
  
  public void showMessage(String title, String message) {
    // Clears earlier content so repeated calls do not stack components.
    removeAll();
    if (logger.isDebugEnabled()) {
      logger.debug("Message dialog: " + title + " - " + message + " - " + this);
    }    

    addTitleBar(title);

    final int width = this.getWidth();
    final int height = this.getHeight();

    final Button okButton = newButton(ClientConfig.getString("ok"));
    // A fixed 200-wide button in the bottom-right corner, inset by the border space.
    okButton.setBounds(width - getBorderSpace() - 200, height - getBorderSpace()
        - getButtonHeight(), 200, getButtonHeight());
    okButton.setShape(BUTTON_SHAPE_GREEN);

    final ActionListener listener = new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        logger.debug("User pressed OK.");

        // Disposal comes before the callback, so a listener that opens another dialog is not
        // covered by this one.
        RicohUtils.dispose(MessageDialog.this);

        if (_listener != null) {
          try {
            _listener.actionPerformed(new ActionEvent(okButton));
          } catch (Throwable e) {
            logger.error("Error occurred calling message dialog action listener: " + e.getMessage(), e);
          }
        }
      }
    };
    okButton.addActionListener(listener);

    // The Enter hard key runs the same handler as the OK button.
    this.addHardKeyEnterListener(listener);

    add(okButton);

    final LabelArea labelArea = newLabelArea(null);
    // The text area fills the space from under the title bar down to one gap above the OK button.
    labelArea.setBounds(getBorderSpace(), getTitleBarHeight() + getBorderSpace(), width - 2
        * getBorderSpace(), okButton.getY()
        - (getSpace() + getTitleBarHeight() + getBorderSpace()));
    addTextToLabelArea(labelArea, splitTextForLabelArea(labelArea, message));

    add(labelArea);

    show();
  }
  
  public void showMessageWithoutOKButton(String title, String message) {
	    removeAll();
	    if (logger.isDebugEnabled()) {
	      logger.debug("Message dialog: " + title + " - " + message + " - " + this);
	    }    

	    addTitleBar(title);

	    final int width = this.getWidth();
	    final int height = this.getHeight();

	    final LabelArea labelArea = newLabelArea(null);
	    // Button height is still reserved at the bottom, so the text area matches the one with an
	    // OK button; no OK button or Enter handler is attached here.
	    labelArea.setBounds(getBorderSpace(), getTitleBarHeight() + getBorderSpace(), width - 2
	        * getBorderSpace(), height - getButtonHeight()
	        - (getSpace() + getTitleBarHeight() + getBorderSpace()));
	    addTextToLabelArea(labelArea, splitTextForLabelArea(labelArea, message));

	    add(labelArea);

	    show();
	  }
  
  

  public boolean showAndStart() {
    show();
    return true;
  }
}
