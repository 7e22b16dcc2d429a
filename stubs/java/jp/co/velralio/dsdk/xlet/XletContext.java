/* Stand-in for the device platform's xlet context: built by the device launcher. */
package jp.co.velralio.dsdk.xlet;

import java.util.Hashtable;

import jp.co.velralio.dsdk.panel.Container;

/**
 * The xlet's container (the root frame) and its properties (home, installedPath, productID, args).
 */
public class XletContext
{
  private final Container _container;
  private final Hashtable _properties;

  public XletContext(Container container, Hashtable properties)
  {
    _container = container;
    _properties = properties;
  }

  public Container getContainer() throws UnavailableContainerException
  {
    return _container;
  }

  public Object getXletProperty(String key)
  {
    return _properties.get(key);
  }
}
