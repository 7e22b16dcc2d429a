/* Stand-in for the device platform's panel fonts: plain values. */
package jp.co.velralio.dsdk.panel;

public class Font
{
  public static final Font F12 = new Font();
  public static final Font F16 = new Font();

  private Font()
  {
  }
}
