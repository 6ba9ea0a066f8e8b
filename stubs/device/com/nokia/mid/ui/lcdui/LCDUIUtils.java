// Stand-in for Nokia's com.nokia.mid.ui.lcdui.LCDUIUtils (S40 phones; no registry serves it): only the members the client calls.
package com.nokia.mid.ui.lcdui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class LCDUIUtils {
    private static DisplayStateListener listener;

    /** Shows the displayable; a desktop has no background state to wait for, so the display is active at once. */
    public static void setCurrentNoWaitForForeground(Display display, Displayable displayable) {
        display.setCurrent(displayable);
        if (listener != null) {
            listener.displayActive(display);
        }
    }

    /** The listener told when the display comes to the foreground. */
    public static void setDisplayStateListener(Display display, DisplayStateListener stateListener) {
        listener = stateListener;
    }
}
