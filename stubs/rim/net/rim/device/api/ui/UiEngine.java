// Stand-in for BlackBerry's net.rim.device.api.ui.UiEngine (no registry serves it): it holds the screen on top.
package net.rim.device.api.ui;

public class UiEngine {
    private final Screen active = new Screen();

    public Screen getActiveScreen() {
        return active;
    }
}
