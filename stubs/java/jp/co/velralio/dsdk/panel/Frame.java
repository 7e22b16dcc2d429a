/* Stand-in for the device platform's root frame: plain in-memory replacement, no drawing. */
package jp.co.velralio.dsdk.panel;

/**
 * The application's root frame; the device launcher creates it with the panel's size.
 */
public class Frame extends Window
{
  public Frame(int width, int height)
  {
    super(null);
    setBounds(0, 0, width, height);
  }
}
