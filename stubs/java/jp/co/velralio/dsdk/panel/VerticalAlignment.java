/* Stand-in for the device platform's vertical alignment: plain values. */
package jp.co.velralio.dsdk.panel;

public class VerticalAlignment
{
  public static final VerticalAlignment MIDDLE = new VerticalAlignment();

  private VerticalAlignment()
  {
  }
}
