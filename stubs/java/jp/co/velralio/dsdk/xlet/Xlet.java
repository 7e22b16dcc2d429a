/* Stand-in for the device platform's xlet life cycle interface. */
package jp.co.velralio.dsdk.xlet;

public interface Xlet
{
  void initXlet(XletContext ctx) throws XletStateChangeException;

  void startXlet() throws XletStateChangeException;

  void pauseXlet();

  void destroyXlet(boolean unconditional) throws XletStateChangeException;
}
