/*
 * Hands the platform Canvas callbacks to the GameScreen it was created for, which holds all the
 * state and behaviour. Paint calls go straight through. Key and pointer events carry an event
 * code: 1 for press, 2 for release and 3 for a key repeat or a pointer drag. Showing the canvas
 * asks the screen to relayout, and size changes are passed on unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas delegate
 */
final class CanvasBridge
    extends Canvas
{
    /** Screen instance */
    private final GameScreen owner;


    /**
     * Create delegate
     */
    public CanvasBridge(final GameScreen owner)
    {
        this.owner = owner;
    }

    /**
     * Canvas painting
     */
    public final void paint(Graphics g)
    {
        this.owner.paint(g);
    }

    /**
     * Key commands
     */
    protected final void keyPressed(final int keyCode)
    {
        this.owner.keyAction(1/*down*/, keyCode);
    }
    protected final void keyReleased(final int keyCode)
    {
        this.owner.keyAction(2/*up*/, keyCode);
    }
    protected final void keyRepeated(final int keyCode)
    {
        this.owner.keyAction(3/*hold*/, keyCode);
    }

    /**
     * Mouse commands
     */
    protected final void pointerDragged(final int x, final int y)
    {
        // Drags share code 3 with held keys, so pointer handlers such as ScrollView.handlePointer
        // read code 3 as movement.
        this.owner.pointerAction(3/*hold*/, x, y);
    }
    protected final void pointerPressed(final int x, final int y)
    {
        this.owner.pointerAction(1/*down*/, x, y);
    }
    protected final void pointerReleased(final int x, final int y)
    {
        this.owner.pointerAction(2/*up*/, x, y);
    }

    public final void showNotify()
    {
        // Re-flow on show event
        this.owner.relayout();
    }

    public final void hideNotify()
    {
    }

    /**
     * Rotation handling
     */
    public final void sizeChanged(int width, int height)
    {
        // Reformat core
        this.owner.sizeChanged(width, height);
    }
}
