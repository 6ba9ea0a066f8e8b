/*
 * Maps a cancel command, a trackwheel click and one key code onto key actions of the game screen
 * registered as instance 14. start wires everything up: it adds a Cancel command to the screen's
 * canvas and registers this object as the command listener there, and as the trackwheel and key
 * listener on the active UI screen. The other lifecycle methods do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import net.rim.device.api.system.KeyListener;
import net.rim.device.api.system.TrackwheelListener;
import net.rim.device.api.ui.Ui;

public class DismissListener implements AppListener, CommandListener, KeyListener, TrackwheelListener {

	private static final Command cancelCommand = new Command("Cancel",Command.CANCEL,2);
	private GameScreen screen;

	public final boolean supportsType(final String type) {
		return false;
	} // supportsType

	public final void init(final Suite suite) {
	} // init

	public final void start(final Suite suite) {
		screen = (GameScreen) suite.getInstance(14);
		// Register a command for MIDP (as well as the dismiss-listener for RIM)
		screen.getCanvas().addCommand(cancelCommand);
		screen.getCanvas().setCommandListener(this);
		// Register with the UIEngine
		Ui.getUiEngine().getActiveScreen().addTrackwheelListener(this);
		Ui.getUiEngine().getActiveScreen().addKeyListener(this);
	} // start

	public final void update(final Suite suite) {
	} // update

	public final void destroy(final Suite suite) {
	} // destroy

	public void commandAction(Command command, Displayable displayable) {
		// Only the static cancelCommand is handled; other commands are ignored.
		if (command == cancelCommand) screen.keyAction(1, -7);
	}
	public boolean trackwheelClick(int status, int time) {
		screen.keyAction(1, -5);
		// Returning true marks the click as consumed; the unhandled callbacks return false so the
		// event passes on.
		return true;
	}
	public boolean trackwheelUnclick(int status, int time) { return false; }
	public boolean trackwheelRoll(int amount, int status, int time) { return false; }
	public boolean keyChar(char character, int status, int time) { return false; }
	public boolean keyDown(int keycode, int time) {
		// Only this key code is consumed and forwarded; any other key returns false.
		if (keycode == 1245184) {
			screen.keyAction(1, -5);
			return true;
		}
		return false;
	}
	public boolean keyRepeat(int keycode, int time) { return false; }
	public boolean keyStatus(int keycode, int time) { return false; }
	public boolean keyUp(int keycode, int time) { return false; }

} // DismissListener
