/* Stand-in for the device platform's panel label: plain in-memory replacement, no drawing. */
package jp.co.velralio.dsdk.panel;

public class Label extends Component
{
  private String _text;

  public Label(String text)
  {
    _text = text;
  }

  public String getText()
  {
    return _text;
  }

  public void setText(String text)
  {
    _text = text;
  }
}
