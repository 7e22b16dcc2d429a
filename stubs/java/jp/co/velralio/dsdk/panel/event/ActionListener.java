/* Stand-in for the device platform's action listener. */
package jp.co.velralio.dsdk.panel.event;

public interface ActionListener
{
  void actionPerformed(ActionEvent event);
}
