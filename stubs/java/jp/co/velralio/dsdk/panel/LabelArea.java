/* Stand-in for the device platform's multi-line label: plain in-memory replacement, no drawing. */
package jp.co.velralio.dsdk.panel;

import java.util.Vector;

/**
 * Rows of text.
 */
public class LabelArea extends Component
{
  private final Vector _rows = new Vector();

  public LabelArea()
  {
  }

  public LabelArea(String[] rows)
  {
    for (int i = 0; i < rows.length; i++)
    {
      _rows.add(rows[i]);
    }
  }

  public void addText(String text)
  {
    _rows.add(text);
  }

  public void removeText(int index)
  {
    _rows.remove(index);
  }

  public int getRows()
  {
    return _rows.size();
  }

  /** The rows, for the device launcher's screen. */
  public String[] getTexts()
  {
    return (String[]) _rows.toArray(new String[0]);
  }
}
