/* Stand-in for the device platform's key listener. */
package jp.co.velralio.dsdk.panel.event;

public interface KeyListener
{
  void keyPressed(KeyEvent event);

  void keyReleased(KeyEvent event);

  void keyTyped(KeyEvent event);
}
