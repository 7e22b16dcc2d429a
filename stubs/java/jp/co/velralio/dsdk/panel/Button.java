/* Stand-in for the device platform's panel button: plain in-memory replacement, no drawing. */
package jp.co.velralio.dsdk.panel;

import java.util.Vector;

import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

/**
 * A touch button with a label; touching it fires its action listeners.
 */
public class Button extends Component
{
  /** Button outline styles. */
  public static class Shape
  {
    public static final Shape NONE = new Shape();
    public static final Shape BGW = new Shape();
    public static final Shape COL_XB_C_01B = new Shape();
    public static final Shape COL_XB_C_02B = new Shape();
    public static final Shape COL_XB_C_03B = new Shape();
    public static final Shape COL_XB_C_04B = new Shape();

    private Shape()
    {
    }
  }

  private String _label;
  private ImageIcon _icon;
  private Shape _shape;
  private boolean _wink;
  private final Vector _actionListeners = new Vector();

  public Button(String label)
  {
    _label = label;
  }

  public Button(String label, ImageIcon icon)
  {
    _label = label;
    _icon = icon;
  }

  public String getLabel()
  {
    return _label;
  }

  public void setLabel(String label)
  {
    _label = label;
  }

  public void setLabel(Text text)
  {
    _label = text.toString();
  }

  public void setShape(Shape shape)
  {
    _shape = shape;
  }

  public void setWink(boolean wink)
  {
    _wink = wink;
  }

  public void setCentringBounds(int x, int y, int width, int height)
  {
    setBounds(x - width / 2, y - height / 2, width, height);
  }

  public void addActionListener(ActionListener l)
  {
    _actionListeners.add(l);
  }

  /** For the device launcher: a touch on the button. */
  public void touch()
  {
    ActionListener[] listeners = (ActionListener[]) _actionListeners.toArray(new ActionListener[0]);
    for (int i = 0; i < listeners.length; i++)
    {
      listeners[i].actionPerformed(new ActionEvent(this));
    }
  }
}
