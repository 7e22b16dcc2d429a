/* Stand-in for the device platform's filled pattern: plain in-memory replacement, no drawing. */
package jp.co.velralio.dsdk.panel;

public class Pattern extends Component
{
  /** Fill types. */
  public static class Type
  {
    public static final Type ALL1 = new Type();

    private Type()
    {
    }
  }

  public Pattern(int x, int y, int width, int height, Type type)
  {
    setBounds(x, y, width, height);
  }
}
