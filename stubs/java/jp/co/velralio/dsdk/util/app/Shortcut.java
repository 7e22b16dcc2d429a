/* Stand-in for the device platform's application shortcut: a product ID. */
package jp.co.velralio.dsdk.util.app;

public class Shortcut
{
  final String _productId;

  public Shortcut(String productId)
  {
    _productId = productId;
  }
}
