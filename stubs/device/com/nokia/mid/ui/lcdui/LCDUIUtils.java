// Stand-in for Nokia's com.nokia.mid.ui.lcdui.LCDUIUtils (S40 phones; no registry serves it): only the member the client calls.
package com.nokia.mid.ui.lcdui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class LCDUIUtils {
    /** Shows the displayable; a desktop has no background state to wait for. */
    public static void setCurrentNoWaitForForeground(Display display, Displayable displayable) {
        display.setCurrent(displayable);
    }
}
