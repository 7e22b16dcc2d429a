/* Stand-in for the device platform's image icon: plain in-memory replacement, no drawing. */
package jp.co.velralio.dsdk.panel;

import java.net.URL;

/**
 * An image that is never decoded or drawn; its size is 0 x 0.
 */
public class ImageIcon
{
  public ImageIcon(URL url)
  {
  }

  public int getWidth()
  {
    return 0;
  }

  public int getHeight()
  {
    return 0;
  }

  public void paintIcon(Component c, int x, int y, int width, int height, ImageAttribute attribute)
  {
  }
}
