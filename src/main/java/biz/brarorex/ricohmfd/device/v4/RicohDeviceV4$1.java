package biz.brarorex.ricohmfd.device.v4;

import biz.brarorex.ricohmfd.controller.Controller;

import jp.co.velralio.dsdk.panel.event.KeyAdapter;
import jp.co.velralio.dsdk.panel.event.KeyEvent;

/**
 * Key listener that handles the logout key on the device panel.
 *
 */
class RicohDeviceV4$1 extends KeyAdapter {

    private final RicohDeviceV4 device;

    RicohDeviceV4$1(RicohDeviceV4 device) {
        this.device = device;
    }

    /*
     * Event handler when key on LCD/Panel pressed down.
     *
     * @see
     * jp.co.velralio.dsdk.panel.event.KeyAdapter#keyPressed(jp.co.velralio.dsdk.panel
     * .event.KeyEvent)
     */
    @Override
    public void keyPressed(KeyEvent e) {
        // Catching Throwable keeps any failure from logging or the controller out of the panel's
        // key-event caller.
        try {
            RicohDeviceV4.logger.debug("key event: code=" + e.getKeyCode() + ", press=" + e.getKeyPress() + ", type=" + e.getKeyType());

            // With no controller instance, the key press is logged and otherwise ignored.
            Controller controller = Controller.getInstance();
            /*
             * Key code 88 is the logout key and triggers the logout process.
             */
            if (controller != null && e.getKeyCode() == 88) {
                controller.userRequestedExit();
            }
        }
        catch (Throwable t) {
            RicohDeviceV4.logger.error("Error handling logout key-press handler: " + t, t);
        }
    }

}
