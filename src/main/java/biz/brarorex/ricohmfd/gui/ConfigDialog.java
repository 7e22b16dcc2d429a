/*
 * Edits and saves the device name, server host name and server port. The constructor only stores
 * the two listeners, and all layout happens in showAndStart(). There, each field is prefilled from
 * ClientConfig, and a Cancel exit button is added only when a cancel listener was given. Save runs
 * validateAndSave(), which checks the input in a fixed order, shows the first problem in a message
 * dialog and stops. When every check passes, it writes the values to ClientConfig, saves the
 * runtime file and, only if that succeeds, notifies the completed listener.
 */
package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.ClientConfig;

import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Dialog for configuring the MFD details.
 * 
 */
public class ConfigDialog extends BaseDialog {
  
  private static final Logger logger = Logger.getLogger(ConfigDialog.class);

  private final ActionListener _completedListener;

  private final ActionListener _cancelListener;

  TextField _uniqueNameField;
  TextField _serverNameField;
  TextField _binaryPortField;
  TextField _httpPortField;

  public ConfigDialog(Window parent, ActionListener completedListener, ActionListener cancelListener) {
    super(parent);
    _completedListener = completedListener;
    _cancelListener = cancelListener;
  }

  public boolean showAndStart() {
    logger.info("Displaying configuration dialog");

    addTitleBar(ClientConfig.getString("FirstStartConfigDialog.config"));
    addFooterBar();
    if (_cancelListener != null) {
      addExitButton(_cancelListener, null);
      setExitButtonText(ClientConfig.getString("AuthIDAndPinDialog.cancel"));
    }

    int currentY = BaseDialog.getTitleBarHeight() + BaseDialog.getBorderSpace();
    
    ClientConfig conf = ClientConfig.getInstance();
    
    // The default name is "ricoh-" plus the serial number, e.g. "ricoh-X123"; a non-blank stored
    // name replaces it.
    String uniqueName = "ricoh-" + conf.getDeviceSerialNo();
    if (StringUtils.isNotBlank(conf.getDeviceUniqueName())) {
      uniqueName = conf.getDeviceUniqueName();
    }

    String nameLabel = ClientConfig.getString("FirstStartConfigDialog.device-name");
    String serverLabel = ClientConfig.getString("FirstStartConfigDialog.server-name");
    String portLabel = ClientConfig.getString("FirstStartConfigDialog.binary-port");

    // The longest of the three labels plus two characters gives one shared label width, so all
    // three input boxes start at the same x.
    int maxLabelLen = Math.max(Math.max(nameLabel.length(), serverLabel.length()), portLabel.length());
    int minLabelWidth = BaseDialog.calcWidthInPixels(maxLabelLen+2);
    
    _uniqueNameField = new TextField(this, nameLabel, false);
    _uniqueNameField.layout(this, getBorderSpace(), currentY, minLabelWidth, getWidth() - (2 * BaseDialog.getBorderSpace()), getButtonHeight());
    _uniqueNameField.setText(uniqueName);

    currentY += BaseDialog.getButtonHeight() + BaseDialog.getSpace();

    _serverNameField = new TextField(this, serverLabel, false);
    _serverNameField.layout(this, getBorderSpace(), currentY, minLabelWidth, getWidth() - (2 * BaseDialog.getBorderSpace()), getButtonHeight());
    _serverNameField.setText(conf.getServerHostname());
    
    currentY += BaseDialog.getButtonHeight() + BaseDialog.getSpace();
    
    _binaryPortField = new TextField(this, portLabel, false);
    _binaryPortField.layout(this, getBorderSpace(), currentY, minLabelWidth, getWidth() - (2 * BaseDialog.getBorderSpace()), getButtonHeight());
    // The port is shown as decimal text and is parsed back in validateAndSave().
    _binaryPortField.setText(String.valueOf(conf.getServerPort()));

    currentY += BaseDialog.getButtonHeight() + BaseDialog.getSpace();

    Button b = newButton(ClientConfig.getString("FirstStartConfigDialog.save")); 
    b.setShape(BUTTON_SHAPE_GREEN);
    b.setBounds(getWidth() - BaseDialog.getBorderSpace() - 200, currentY, 200, BaseDialog.getButtonHeight());
    // No try/catch is needed here because Button.addActionListener wraps this listener and
    // restarts through the controller on any error.
    b.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        reportActivity("button: save");

        validateAndSave();
      }
    });
    add(b);

    show();
    
    return true;
  }

  protected void validateAndSave() {

    // trimToEmpty turns null into "", so the blank check covers both a null field and a field
    // holding only spaces.
    String serverName = StringUtils.trimToEmpty(_serverNameField.getText());
    if (StringUtils.isBlank(serverName)) {
      MessageDialog md = new MessageDialog(this);
      md.showMessage(ClientConfig.getString("FirstStartConfigDialog.info-required"), ClientConfig.getString("FirstStartConfigDialog.server-required"));
      return;
    }
    String serverPortText = StringUtils.trimToEmpty(_binaryPortField.getText());
    if (StringUtils.isBlank(serverPortText)) {
      MessageDialog md = new MessageDialog(this);
      md.showMessage(ClientConfig.getString("FirstStartConfigDialog.info-required"), ClientConfig.getString("FirstStartConfigDialog.port-required"));
      return;
    }
    int port = 0;
    try {
      // parseInt accepts an optional sign, so "-5" parses. Text such as "80a", or a number beyond
      // the int range, throws and leads to the numeric-port message.
      port = Integer.parseInt(serverPortText);
    } catch (NumberFormatException nfe) {
      MessageDialog md = new MessageDialog(this);
      md.showMessage(ClientConfig.getString("FirstStartConfigDialog.config-error-title"), ClientConfig.getString("FirstStartConfigDialog.port-numeric"));
      return;
    }
    String uniqueName = StringUtils.trimToEmpty(_uniqueNameField.getText());
    if (StringUtils.isBlank(uniqueName)) {
      MessageDialog md = new MessageDialog(this);
      md.showMessage(ClientConfig.getString("FirstStartConfigDialog.info-required"), ClientConfig.getString("FirstStartConfigDialog.name-required"));
      return;
    }

    // YES! Input validates, so lets save the values.
    ClientConfig conf = ClientConfig.getInstance();
    // The values are set before saving, so they stay in the in-memory config even when the save
    // below fails.
    conf.setDeviceUniqueName(uniqueName);
    conf.setServerPort(port);
    conf.setServerHostname(serverName);
    
    try {
      conf.saveRuntimeConfigFile();
    } catch (Throwable e) {
      MessageDialog md = new MessageDialog(this);
      md.showMessage(ClientConfig.getString("FirstStartConfigDialog.config-error-title"), ClientConfig.getString("FirstStartConfigDialog.config-error-body") + "\n\n" + ClientConfig.getString("FirstStartConfigDialog.error") + " " + e.getMessage());
      logger.error("Error saving runtime configuration file: " + e.getMessage(), e);
      return;
    }
    
    // This line is reached only after a successful save, and the event's source is this dialog.
    _completedListener.actionPerformed(new ActionEvent(this));
  }
  
}
