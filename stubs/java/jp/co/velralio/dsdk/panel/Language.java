/* Stand-in for the device platform's soft keyboard languages: plain values. */
package jp.co.velralio.dsdk.panel;

public class Language
{
  public static final Language auto = new Language();

  private Language()
  {
  }
}
