/* Stand-in for the device platform's colour: a plain RGB value. */
package jp.co.velralio.dsdk.panel;

public class Color
{
  public static final Color BLACK = new Color(0, 0, 0);
  public static final Color WHITE = new Color(255, 255, 255);
  public static final Color RED = new Color(255, 0, 0);

  private final int _red;
  private final int _green;
  private final int _blue;

  public Color(int red, int green, int blue)
  {
    _red = red;
    _green = green;
    _blue = blue;
  }

  /** "#RRGGBB", "0xRRGGBB" or a decimal number. */
  public static Color decode(String s)
  {
    int rgb = Integer.decode(s).intValue();
    return new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
  }

  public int getRed()
  {
    return _red;
  }

  public int getGreen()
  {
    return _green;
  }

  public int getBlue()
  {
    return _blue;
  }
}
