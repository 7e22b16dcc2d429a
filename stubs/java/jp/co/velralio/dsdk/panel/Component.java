/* Stand-in for the device platform's panel component: plain in-memory replacement, no drawing. */
package jp.co.velralio.dsdk.panel;

/**
 * Bounds, visibility, enabled state, font and colours kept as plain values.
 */
public class Component
{
  private int _x;
  private int _y;
  private int _width;
  private int _height;
  private boolean _visible = true;
  private boolean _enabled = true;
  private Font _font = Font.F16;
  private AttributeColor _attributeColor;
  private HorizontalAlignment _horizontalAlignment;
  private VerticalAlignment _verticalAlignment;
  Container _parent;

  public int getX()
  {
    return _x;
  }

  public int getY()
  {
    return _y;
  }

  public int getWidth()
  {
    return _width;
  }

  public int getHeight()
  {
    return _height;
  }

  public void setBounds(int x, int y, int width, int height)
  {
    _x = x;
    _y = y;
    setSize(width, height);
  }

  public void setSize(int width, int height)
  {
    _width = width;
    _height = height;
  }

  public Container getParent()
  {
    return _parent;
  }

  public void setVisible(boolean visible)
  {
    _visible = visible;
  }

  public boolean isVisible()
  {
    return _visible;
  }

  public void setEnabled(boolean enabled)
  {
    _enabled = enabled;
  }

  public boolean isEnabled()
  {
    return _enabled;
  }

  public void setFont(Font font)
  {
    _font = font;
  }

  public Font getFont()
  {
    return _font;
  }

  public void setAttributeColor(AttributeColor attributeColor)
  {
    _attributeColor = attributeColor;
  }

  public void setHorizontalAlignment(HorizontalAlignment alignment)
  {
    _horizontalAlignment = alignment;
  }

  public void setVerticalAlignment(VerticalAlignment alignment)
  {
    _verticalAlignment = alignment;
  }

  public void repaint()
  {
  }
}
