/* Stand-in for the device platform's panel text: a plain string. */
package jp.co.velralio.dsdk.panel;

public class Text
{
  private final String _text;

  public Text(String text)
  {
    _text = text;
  }

  public String toString()
  {
    return _text;
  }
}
