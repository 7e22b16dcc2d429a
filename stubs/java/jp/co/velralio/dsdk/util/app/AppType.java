/* Stand-in for the device platform's application types: plain values. */
package jp.co.velralio.dsdk.util.app;

public class AppType
{
  public static final AppType COPY = new AppType("COPY");

  final String _productId;

  private AppType(String productId)
  {
    _productId = productId;
  }
}
