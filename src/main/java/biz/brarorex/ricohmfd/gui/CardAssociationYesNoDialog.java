/*
 * Asks whether an unrecognised card should be linked to a user account. The Next button and the
 * Enter hard key both call yesPressed(), which opens the username/password dialog with this dialog
 * as parent and the same card number. The Cancel button calls noPressed(), which asks the
 * controller to exit. On a small device panel the layout tightens: there is one line break fewer
 * in the message, and the indent and button width are smaller.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;

import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

/**
 * A yes/no prompt to associate card with a user's account
 * 
 */
public class CardAssociationYesNoDialog extends BaseDialog {

  private static final Logger logger = Logger.getLogger(CardAssociationYesNoDialog.class);
  private String _cardNumber = "";

  private LabelArea _longTextLabel;
  
  public CardAssociationYesNoDialog(Window parent, String cardNumber) {
    super(parent, false);

    _cardNumber = cardNumber;

    int width = getWidth();
    int height = getHeight();

    // Each handler catches any Throwable and restarts through the controller, which covers the
    // Enter hard-key path as well as the buttons.
    ActionListener yesListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          yesPressed();
        } catch (Throwable t) {
          getController().restartDueToError(("Error occurred processing card assocation. " + t.getMessage()), t);
        }
      }
    };
    
    ActionListener noListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          noPressed();
        } catch (Throwable t) {
          getController().restartDueToError(("Error occurred processing card assocation. " + t.getMessage()), t);
        }
      }
    };
    
    addHardKeyEnterListener(yesListener);
    
    addTitleBar(ClientConfig.getString("CardAssociationYesNoDialog.unknown-card"));

    addFooterBar();
    
    ClientConfig config = ClientConfig.getInstance();

    int currentY = BaseDialog.getTitleBarHeight() + BaseDialog.getBorderSpace();
  
    // Long text
    String labelText = ClientConfig.getString("CardAssociationYesNoDialog.unknown-card-msg") 
        + (config.isDevicePanelSmall()? "\n" : "\n\n")
        + ClientConfig.getString("CardAssociationYesNoDialog.next-to-associate");

    String[] lines = splitTextForWidth(width - (2 * BaseDialog.getBorderSpace()), labelText);
  
    _longTextLabel = BaseDialog.newLabelArea(null);
    // The height is whichever is larger: the lines' total height or a third of the space above the
    // footer. E.g. with 5 lines of LABEL_HEIGHT 20 (100) against (480-60-60)/3 = 120, it uses 120.
    _longTextLabel.setBounds(BaseDialog.getBorderSpace(), currentY, width - (2 * BaseDialog.getBorderSpace()), Math.max((lines.length * LABEL_HEIGHT), (height - currentY - FOOTER_HEIGHT)/3));
    add(_longTextLabel);
    
    addTextToLabelArea(_longTextLabel, lines);
    currentY += _longTextLabel.getHeight() + BaseDialog.getSpace();

    // The buttons mirror each other: Next sits border+indent from the left and Cancel the same
    // distance from the right. E.g. with width 800, border 10, indent 100 and button width 200,
    // Cancel's x is 800-200-110 = 490 and Next's x is 110.
    int indentX = config.isDevicePanelSmall()? 20 : 100;
    int buttonWidth = config.isDevicePanelSmall()? 150 : 200;
    
    Button okButton = newButton(ClientConfig.getString("CardAssociationYesNoDialog.next"));
    okButton.setBounds(BaseDialog.getBorderSpace() + indentX, currentY, buttonWidth, BaseDialog.getButtonHeight());
    okButton.setShape(BUTTON_SHAPE_GREEN);
    okButton.addActionListener(yesListener);
    add(okButton);

    Button cancelButton = newButton(ClientConfig.getString("AuthIDAndPinDialog.cancel"));
    cancelButton.setBounds(width - buttonWidth - (BaseDialog.getBorderSpace() + indentX), currentY, buttonWidth, BaseDialog.getButtonHeight());
    cancelButton.setShape(BUTTON_SHAPE_RED);
    cancelButton.addActionListener(noListener);
    add(cancelButton);
    
  }

  protected void yesPressed() {
    reportActivity("button: yes");

    if (logger.isDebugEnabled()) {
      logger.debug("Attempting to associate card with a user login");
    }

    // Passing this as parent places the credentials prompt over the yes/no dialog rather than
    // replacing it.
    CardAssociationUsernamePasswordDialog dialog = new CardAssociationUsernamePasswordDialog(this, _cardNumber);
    dialog.showAndStart();

  }

  protected void noPressed() {
    reportActivity("button: no");

    if (logger.isDebugEnabled()) {
      logger.debug("Decided not associate card with a user login");
    }
    
    // Declining does not record anything about the card; it only asks the controller to exit.
    getController().userRequestedExit();

  }
  
  public boolean showAndStart() {
    logger.debug("Showing the username/password authentication dialog");
    
    show();

    getController().updateDeviceStatusSafe(false, false,
        "Awaiting user to select card association.");
    return true;
  }

}
