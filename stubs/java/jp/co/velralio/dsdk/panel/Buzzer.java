/* Stand-in for the device platform's buzzer: prints the beep for the operator. */
package jp.co.velralio.dsdk.panel;

public class Buzzer
{
  /** Beep sounds. */
  public static class Beep
  {
    public static final Beep KEY_ACCEPT = new Beep("key accept");
    public static final Beep WARNING_OPEN = new Beep("warning");

    private final String _name;

    private Beep(String name)
    {
      _name = name;
    }
  }

  private final Beep _beep;

  public Buzzer(Window window, Beep beep)
  {
    _beep = beep;
  }

  public void play()
  {
    System.out.println("(beep: " + _beep._name + ")");
  }
}
