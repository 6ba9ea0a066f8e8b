// Stand-in for BlackBerry's net.rim.device.api.ui.UiEngine (no registry serves it): it holds the screen on top and, in
// a window, turns the mouse's middle button and wheel into that screen's trackwheel. A trackwheel is no pointer: the
// middle button's events go no further; the wheel's go on (to MicroEmulator, as the up and down keys) only when no
// listener takes the roll, as a BlackBerry moves the focus itself then.
package net.rim.device.api.ui;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.SwingUtilities;

public class UiEngine {
    private final Screen active = new Screen();

    UiEngine() {
        if (!GraphicsEnvironment.isHeadless()) {
            Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue() {
                protected void dispatchEvent(AWTEvent event) {
                    if (!(event instanceof MouseEvent) || !trackwheel((MouseEvent) event)) {
                        super.dispatchEvent(event);
                    }
                }
            });
        }
    }

    /** Hands the middle button and the wheel to the trackwheel; true when the event goes no further. */
    private boolean trackwheel(MouseEvent event) {
        int time = (int) event.getWhen();
        if (event instanceof MouseWheelEvent) {
            return active.trackwheelRoll(((MouseWheelEvent) event).getWheelRotation(), 0, time);
        }
        if (!SwingUtilities.isMiddleMouseButton(event)) {
            return false;
        }
        if (event.getID() == MouseEvent.MOUSE_PRESSED) {
            active.trackwheelClick(0, time);
        } else if (event.getID() == MouseEvent.MOUSE_RELEASED) {
            active.trackwheelUnclick(0, time);
        }
        return true;
    }

    public Screen getActiveScreen() {
        return active;
    }
}
