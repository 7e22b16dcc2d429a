/* Stand-in for the device platform's colour attributes: plain values, no drawing. */
package jp.co.velralio.dsdk.panel;

import java.util.Hashtable;

public class AttributeColor
{
  /** Which colour of a component. */
  public static class Attribute
  {
    public static final Attribute FG = new Attribute();
    public static final Attribute BG = new Attribute();

    private Attribute()
    {
    }
  }

  private final Hashtable _colors = new Hashtable();

  public void setColor(Attribute attribute, Color color)
  {
    _colors.put(attribute, color);
  }
}
