/* Stand-in for the device platform's dialog: plain in-memory replacement, no drawing. */
package jp.co.velralio.dsdk.panel;

/**
 * A window owned by a frame or another window. Modality is accepted but show() never blocks.
 */
public class Dialog extends Window
{
  public Dialog(Window owner)
  {
    super(owner);
  }

  public Dialog(Window owner, boolean modal)
  {
    super(owner);
  }
}
