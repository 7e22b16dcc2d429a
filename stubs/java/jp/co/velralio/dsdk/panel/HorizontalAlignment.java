/* Stand-in for the device platform's horizontal alignment: plain values. */
package jp.co.velralio.dsdk.panel;

public class HorizontalAlignment
{
  public static final HorizontalAlignment LEFT = new HorizontalAlignment();
  public static final HorizontalAlignment CENTER = new HorizontalAlignment();

  private HorizontalAlignment()
  {
  }
}
