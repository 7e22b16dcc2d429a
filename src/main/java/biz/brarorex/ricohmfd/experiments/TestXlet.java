/*
 * Minimal Xlet that logs each lifecycle call to standard output and, during initXlet, adds one
 * "Test" button at fixed bounds to the enclosing Frame. initXlet finds that frame through
 * getRootFrame, which climbs the parent chain from the context's container.
 */
package biz.brarorex.ricohmfd.experiments;

import jp.co.velralio.dsdk.panel.Button;
import jp.co.velralio.dsdk.panel.Container;
import jp.co.velralio.dsdk.panel.Frame;
import jp.co.velralio.dsdk.xlet.UnavailableContainerException;
import jp.co.velralio.dsdk.xlet.Xlet;
import jp.co.velralio.dsdk.xlet.XletContext;
import jp.co.velralio.dsdk.xlet.XletStateChangeException;

public class TestXlet implements Xlet
{

	public void destroyXlet(boolean unconditional) throws XletStateChangeException
	{
		System.out.println("destroyXlet("+unconditional+")");
	}

	public void initXlet(XletContext ctx) throws XletStateChangeException
	{
		System.out.println("initXlet()");
		Frame root = getRootFrame(ctx);
		// With no Frame above the container, init finishes quietly without adding the button.
		if (root == null)
		{
			return;
		}
		Button b = new Button("Test");
		b.setBounds(100, 100, 100, 30);
		root.add(b);
	}
	
	/**
	 * Grab the 'rootframe': walks up the parents of ctx.getContainer until a
	 * Frame is found. Returns null if there is none.
	 */
	public Frame getRootFrame(XletContext ctx) throws XletStateChangeException {

		Container container = null;
		try
		{
			container = ctx.getContainer();
		}
		catch (UnavailableContainerException e)
		{
			// Rethrowing as XletStateChangeException makes the unavailable container fail
			// initialisation instead of leaving container null.
			throw new XletStateChangeException (e.toString());
		}

		// If the context's own container is already a Frame, the loop body never runs and it is
		// returned as is.
		while (!(container instanceof Frame)) {
			container = container.getParent();
			if (container == null) {
				return null;
			}
		}

		return (Frame) container;
	}

	public void pauseXlet()
	{
		System.out.println("pauseXlet()");
	}

	public void startXlet() throws XletStateChangeException
	{
		System.out.println("startXlet()");
	}

}
