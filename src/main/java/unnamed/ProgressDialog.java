/*
 * Builds a modal window from an optional picture and optional text, and can add a progress bar on
 * request. The dialog is the handler of its own Shell, so the window's soft keys and actions come
 * back through getSoftKey and handleEvent. A close action (-7) unloads the listener's task unless
 * GameScreen reports that task as covered. An action matching the id of one of the up to three
 * command labels is queued for the ScriptHandler, and the window is then removed from the screen
 * stack.
 */
package unnamed;

/**
 * Progress indication dialogs
 */
public final class ProgressDialog
    implements NodeResolver
{
    /** Receiver of dialog commands */
    protected ScriptHandler listener;

    /** Window */
    private Shell panel;
    private FlowPanel window;

    /** Handle items */
    private Label leftCommand;
    private Label middleCommand;
    private Label rightCommand;


    /**
     * Create modal dialog for signal receiving
     */
    public ProgressDialog(Bitmap bitmap, String text,
                          Label leftCommand, Label rightCommand,
                          final ScriptHandler listener)
    {
        // Passes no middle command, so getSoftKey returns null for the middle position.
        this(bitmap, text, leftCommand, null, rightCommand, listener);
    }

    /**
     * Create modal dialog for signal receiving
     */
    public ProgressDialog(Bitmap bitmap, String text,
                          Label leftCommand, Label middleCommand, Label rightCommand,
                          final ScriptHandler listener)
    {
        // Handle items
        this.leftCommand = leftCommand;
        this.middleCommand = middleCommand;
        this.rightCommand = rightCommand;
        // Every later accepts and handleEvent call reads listener and its task, so both must be
        // non-null.
        this.listener = listener;

        // Create nodes
        GameScreen context = GameScreen.getInstance();
        window = new FlowPanel(context.getDefaultSkin(), 0, 0);
        if (bitmap != null)
        {
            // Dialog bitmap
            Component node = new PictureView(context.getSkin("window.icon"), bitmap);
            node.setWidth(-100);
            node.flags = 10;
            window.addChild(node);
        }
        if (text != null)
        {
            // Dialog text
            Component node = new TextItem(context.getSkin("window.text"), text);
            node.setWidth(-100);
            node.flags = 10;
            window.addChild(node);
        }
        this.panel = Shell.createWindow(window);

        // Set handler
        this.panel.setHandler(this);

        // Sets flag bits on the Shell, keeping any bits createWindow already set.
        this.panel.flags |= 0x60;
    }

    /**
     * Get progress bar (created on demand)
     */
    public final ProgressBar getProgressBar()
    {
        // The bar is found only by being the last child of window. Later calls therefore return
        // the same bar instead of appending another one.
        if (!(window.getLastChild() instanceof ProgressBar))
        {
            ProgressBar node = new ProgressBar(GameScreen.getInstance().getSkin("window.progress"), -100, 0);
            node.flags = 10;
            window.addChild(node);
        }
        return (ProgressBar)window.getLastChild();
    }

    /**
     * Check for acceptance
     */
    public final boolean accepts(final Object key)
    {
        // Key acceptance is left entirely to the script listener.
        return listener.accepts(key);
    }

    /**
     * Propagate dialog actions
     */
    public final void handleEvent(final Component source, final int action)
    {
        // Window closing ?
        if (action == -7)
        {
            // Check compatibility
            GameScreen context = GameScreen.getInstance();
            if (!context.isCovered(this.listener.task))
            {
                this.listener.task.unload();
            }
        }
        
        // Check dialog commands
        if ((leftCommand != null && action == leftCommand.actionId) ||
            (middleCommand != null && action == middleCommand.actionId) ||
            (rightCommand != null && action == rightCommand.actionId))
        {
            // Only an action matching a non-null command label is queued, and the dialog then
            // closes itself. Any other action leaves the window open.
            GameScreen.getInstance().queueAction(this.listener, source, action);
            this.hide();
        }
    }

    public final Menu getMenu(Component node)
    {
        return null;
    }

    public final Label getSoftKey(final Component source, final int handle)
    {
        // Positions are 1 left, 2 right and 3 middle. Any other position gets null, and so does a
        // command that was passed as null.
        if (handle == 1/*left*/)
        {
            return this.leftCommand;
        }
        if (handle == 2/*right*/)
        {
            return this.rightCommand;
        }
        if (handle == 3/*middle*/)
        {
            return this.middleCommand;
        }
        return null;
    }

    public final boolean handleKey(final int type, final int code)
    {
        // Returns false so no key is ever consumed here.
        return false;
    }

    /**
     * Display dialog
     */
    public final void show()
    {
        // Pushes the Shell onto the GameScreen stack. hide() later removes that same Shell.
        GameScreen.getInstance().pushScreen(this.panel, true);
    }

    /**
     * Hide dialog
     */
    public final void hide()
    {
        // May not have created anything
        if (this.panel != null)
        {
            GameScreen.getInstance().removeScreen(this.panel, true);
        }
    }
}
