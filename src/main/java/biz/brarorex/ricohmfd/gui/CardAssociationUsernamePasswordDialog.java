/*
 * Shows a prompt for the username and password of the account that a card number, fixed when the
 * dialog is built, should be linked to. The constructor lays out a message, two input fields and
 * an Associate button from top to bottom by adding each element's height to a running y position.
 * Both the Associate button and the Enter hard key call okPressed(). okPressed() sends the
 * credentials and the card number to the server connection, then shows a result message;
 * acknowledging that message asks the controller to exit. The Reset hard key clears both fields.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;

import jp.co.velralio.dsdk.panel.LabelArea;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.log4j.Logger;

/**
 * A prompt to enter a username a password combination.
 * 
 */
public class CardAssociationUsernamePasswordDialog extends BaseDialog {

  private static final Logger logger = Logger.getLogger(CardAssociationUsernamePasswordDialog.class);
  private LabelArea _longTextLabel;
  private TextField _userNameField;
  private TextField _passwordField;
  private String _cardNumber = "";
  
  public CardAssociationUsernamePasswordDialog(Window parent, String cardNumber) {
    super(parent, false);
    
    _cardNumber = cardNumber;
    int width = getWidth();
    int height = getHeight();

    logger.debug("cardNumber = " + cardNumber);
    
    // This listener is built before the fields exist, but okPressed() reads them only when a press
    // happens, so it always sees the finished layout.
    ActionListener okListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          okPressed();
        } catch (Throwable t) {
          getController().restartDueToError(("Error occurred processing card association password. " + t.getMessage()), t);
        }
      }
    };
    addHardKeyEnterListener(okListener);
    
    addTitleBar(ClientConfig.getString("CardAssociationUsernamePasswordDialog.associate-card-account"));
    addFooterBar();
    addExitButton();
    setExitButtonText(ClientConfig.getString("AuthIDAndPinDialog.cancel"));
    
    int currentY = BaseDialog.getTitleBarHeight() + BaseDialog.getBorderSpace();
    
    // Long text
    String labelText = ClientConfig.getString("CardAssociationUsernamePasswordDialog.associate-card-account-msg");

    String[] lines = splitTextForWidth(width - (2 * BaseDialog.getBorderSpace()), labelText);
  
    _longTextLabel = BaseDialog.newLabelArea(null);
    // The message area takes a quarter of the space between the current y and the footer; e.g.
    // with height 480, currentY 60 and FOOTER_HEIGHT 60 it is (480-60-60)/4 = 90 pixels tall.
    _longTextLabel.setBounds(BaseDialog.getBorderSpace(), currentY, width - (2 * getBorderSpace()), ((height - currentY - FOOTER_HEIGHT)/4));
    add(_longTextLabel);
    
    addTextToLabelArea(_longTextLabel, lines);
    currentY += _longTextLabel.getHeight() + BaseDialog.getSpace();
   
    // User text
    _userNameField = new TextField(this, ClientConfig.getString("AuthUsernamePasswordDialog.user"), false);
    _userNameField.layout(this, getBorderSpace(), currentY, width - (getBorderSpace() * 2), getButtonHeight());
    _userNameField.acceptInputFromHardKeys();
    
    currentY += getButtonHeight() + getSpace();
    
    // Password input
    _passwordField = new TextField(this, ClientConfig.getString("AuthUsernamePasswordDialog.pwd"), true);
    _passwordField.layout(this, getBorderSpace(), currentY, width - (getBorderSpace() * 2), getButtonHeight());
    
    currentY += getButtonHeight() + getSpace();
    
    addHardKeyResetListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _userNameField.setText("");
        _passwordField.setText("");
      }
    });
    
    Button okButton = newButton(ClientConfig.getString("CardAssociationUsernamePasswordDialog.associate"));
    // The button is 200 pixels wide and right-aligned so that its right edge sits one border space
    // in from the dialog edge.
    okButton.setBounds(width - 200 - BaseDialog.getBorderSpace(), currentY, 200, BaseDialog.getButtonHeight());
    okButton.setShape(BUTTON_SHAPE_GREEN);
    okButton.addActionListener(okListener);
    add(okButton);
    
  }

  protected void okPressed() {
    reportActivity("button: ok");

    final String userName = _userNameField.getText();
    String password = _passwordField.getText();
    
    if (logger.isDebugEnabled()) {
      // Only the user name is logged; the password text is never written out.
      logger.debug("Attempting login as user: " + userName + " Password: (masked)");
    }

    // Exit once the result message has been acknowledged
    ActionListener completionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          getController().userRequestedExit();
        } catch (Throwable t) {
          getController().restartDueToError(
              ("Error occurred completing card association password. " + t.getMessage()), t);
        }
      }
    };
    
    final ServerConnection conn = getController().getConnection();
    
    // Only the exact string "SUCCESS" counts as success; any other status, including null, takes
    // the failure branch below.
    String status = conn.associateCardNoWithUserWithPassword(userName, password, _cardNumber);
    logger.debug("acnwu: " + status);

    // The completion listener runs once the message is acknowledged, so the exit waits until the
    // user has read the result.
    MessageDialog md = new MessageDialog(this, completionListener);
    String okReturnMsg = ClientConfig.getString("CardAssociationUsernamePasswordDialog.ok-return");    
    if ("SUCCESS".equals(status)) {
      String successMsg = ClientConfig.getString("CardAssociationUsernamePasswordDialog.associate-success");
      // On success the body adds the user name after the success text, then a blank line and the
      // return hint.
      md.showMessage(successMsg, successMsg + " " + userName + "\n\n" + okReturnMsg);
    } else {
      String failMsg = ClientConfig.getString("CardAssociationUsernamePasswordDialog.associate-fail");
      md.showMessage(failMsg + ".", failMsg + "\n\n" + okReturnMsg);
    }
  }
  
  public boolean showAndStart() {
    logger.debug("Showing the username/password authentication dialog");
    
    show();

    // The result is always true; it does not depend on whether showing or the status update
    // succeeded.
    getController().updateDeviceStatusSafe(false, false, "Awaiting user login.");
    return true;
  }

}
