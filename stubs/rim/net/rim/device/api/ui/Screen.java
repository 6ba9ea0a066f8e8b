// Stand-in for BlackBerry's net.rim.device.api.ui.Screen (no registry serves it): it keeps the listeners the client adds.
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
}
