/* Stand-in for the device platform's panel container: plain in-memory replacement, no drawing. */
package jp.co.velralio.dsdk.panel;

import java.util.Vector;

/**
 * Holds child components. Removing a window owned by this container closes and disposes it.
 */
public class Container extends Component
{
  private final Vector _children = new Vector();

  public void add(Component c)
  {
    c._parent = this;
    _children.add(c);
  }

  public void remove(Component c)
  {
    if (c instanceof Window && ((Window) c).getOwner() == this)
    {
      ((Window) c).dispose();
      return;
    }
    if (_children.remove(c))
    {
      c._parent = null;
    }
  }

  public void removeAll()
  {
    _children.clear();
  }

  public Component[] getComponents()
  {
    return (Component[]) _children.toArray(new Component[0]);
  }
}
