// Stand-in for BlackBerry's net.rim.device.api.ui.Screen (no registry serves it): it keeps the listeners the client adds
// and hands them the trackwheel as the system would, the first listener that takes a call winning.
package net.rim.device.api.ui;

import java.util.Vector;

import net.rim.device.api.system.KeyListener;
import net.rim.device.api.system.TrackwheelListener;

public class Screen {
    public final Vector trackwheelListeners = new Vector();
    public final Vector keyListeners = new Vector();

    public void addTrackwheelListener(TrackwheelListener listener) {
        trackwheelListeners.addElement(listener);
    }

    public void addKeyListener(KeyListener listener) {
        keyListeners.addElement(listener);
    }

    /** The system's calls: the trackwheel pressed, released, rolled; true when a listener took the call. */
    public boolean trackwheelClick(int status, int time) {
        return trackwheel(0, 0, status, time);
    }

    public boolean trackwheelUnclick(int status, int time) {
        return trackwheel(1, 0, status, time);
    }

    public boolean trackwheelRoll(int amount, int status, int time) {
        return trackwheel(2, amount, status, time);
    }

    private boolean trackwheel(int kind, int amount, int status, int time) {
        for (int i = 0; i < trackwheelListeners.size(); i++) {
            TrackwheelListener listener = (TrackwheelListener) trackwheelListeners.elementAt(i);
            if (kind == 0 ? listener.trackwheelClick(status, time) : kind == 1 ? listener.trackwheelUnclick(status, time)
                    : listener.trackwheelRoll(amount, status, time)) {
                return true;
            }
        }
        return false;
    }
}
