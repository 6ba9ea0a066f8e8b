// Stand-in for Nokia's com.nokia.mid.ui.lcdui.DisplayStateListener (S40 phones; no registry serves it).
package com.nokia.mid.ui.lcdui;

import javax.microedition.lcdui.Display;

public interface DisplayStateListener {
    void displayActive(Display display);

    void displayInactive(Display display);
}
