package biz.brarorex.ricohmfd.gui;

import biz.brarorex.ricohmfd.controller.Controller;

import jp.co.velralio.dsdk.panel.Font;
import jp.co.velralio.dsdk.panel.ImageIcon;
import jp.co.velralio.dsdk.panel.Text;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

import org.apache.commons.lang.StringUtils;

/**
 * Button subclass that keeps the intended label and displays it abbreviated
 * (using StringUtils.abbreviate()) to fit the button width. The label is refitted
 * whenever the label, size or bounds change. Action listeners are wrapped so that
 * any error triggers a restart via the controller.
 */
public class Button extends jp.co.velralio.dsdk.panel.Button {
  
  private String _intendedLabel;
  
  public Button(String label) {
    // The label is shown in full until the first setSize or setBounds call fits it.
    super(label);
    _intendedLabel = label;
  }

  public Button(String text, ImageIcon image) {
    super(text, image);
    _intendedLabel = text;
  }

  private void fitLabel() {
    // Work out how many characters fit the button width for the current font
    int charWidth;
    if (this.getFont().equals(Font.F16)) {
      charWidth = BaseDialog.calcWidthInChars(this.getWidth());
    } else {
      charWidth = BaseDialog.calcWidthInSmallChars(this.getWidth());
    }
    // Two characters of the computed width are held back, but at least 4 are kept, the least that
    // abbreviate() takes.
    charWidth = Math.max(charWidth - 2, 4);
    
    super.setLabel(StringUtils.abbreviate(_intendedLabel, charWidth));
  }
  
  public void setLabel(String label) {
    _intendedLabel = label;
    fitLabel();
  }
  
  public void setLabel(Text text) {
    // Only plain strings can be kept in _intendedLabel and refitted.
    throw new UnsupportedOperationException();
  }
  
  public void setSize(int width, int height) {
    super.setSize(width, height);
    fitLabel();
  }
  public void setCentringBounds(int x, int y, int width, int height) {
    // Refused so that every size change goes through setSize or setBounds, which refit the label.
    throw new UnsupportedOperationException();
  }
  
  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    fitLabel();
  }

  public void addActionListener(final ActionListener listener) {

    // The wrapper catches Throwable, Errors included. A failing listener then restarts the client
    // and does not propagate into the panel's event dispatch.
    super.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {

        try {
          listener.actionPerformed(event);
        } catch (Throwable t) {
          Controller.getInstance().restartDueToError(("Error: " + t.getMessage()), t);
        }
      }
    });
    
  }
  

}
