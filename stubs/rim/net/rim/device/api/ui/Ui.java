// Stand-in for BlackBerry's net.rim.device.api.ui.Ui (no registry serves it): the one UI engine of the device.
package net.rim.device.api.ui;

public final class Ui {
    private static final UiEngine engine = new UiEngine();

    public static UiEngine getUiEngine() {
        return engine;
    }
}
