/* Stand-in for the device platform's key adapter. */
package jp.co.velralio.dsdk.panel.event;

public class KeyAdapter implements KeyListener
{
  public void keyPressed(KeyEvent event)
  {
  }

  public void keyReleased(KeyEvent event)
  {
  }

  public void keyTyped(KeyEvent event)
  {
  }
}
