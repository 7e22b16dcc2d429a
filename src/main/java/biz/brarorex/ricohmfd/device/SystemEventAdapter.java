/*
 * Implements every method of the platform's system-event listener with a default, so a subclass
 * overrides only the events it handles.
 */
package biz.brarorex.ricohmfd.device;

import java.util.Locale;

import jp.co.velralio.dsdk.core.manager.SystemEventListener;

/**
 * Adapter so we don't need to implement all the methods defined in SystemEventListener
 */
public class SystemEventAdapter implements SystemEventListener {

	/**
	 * Every ask-style query answers true.
	 */
	public boolean askIntShift() { return true; }

	public boolean askOffLine(byte arg0) { return true; }

	public boolean askPanelOff() { return true; }

	public boolean askPanelOwner() { return true; }

	public boolean askPanelRelease() { return true; }

	public boolean askPowerOff() { return true; }

	/**
	 * Notification and failure callbacks from here down do nothing.
	 */
	public void changeLocale(Locale locale) {}

	public void nearEnd() {}

	public void notifyInIntShift() {}

	public void notifyOffline(byte arg0) {}

	public void notifyOnline() {}

	public void notifyOutIntShift() {}

	public void notifyPanelOn() {}

	public void notifyPowerOn() {}

	public void notifyReboot() {}

	public void notifySystemReady() {}

	public void panelOffFailed() {}

	public boolean postAskPanelOff() { return true; }

	public void powerOffFailed() {}

}
