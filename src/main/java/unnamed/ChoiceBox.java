package unnamed;

/**
 * A label showing the selected item's text. The select key opens a popup Shell listing all items.
 */
public final class ChoiceBox
    extends Label
    implements NodeResolver
{
    /** Empty menu entry array */
    private static final Label[] EMPTY_ITEMS = new Label[0];


    /** Contained items */
    private Label[] items = EMPTY_ITEMS;

    /** Index of current item */
    private int selectedIndex;

    /** Style for selection menu */
    private Style menuStyle;

    /** Selection popup menu, cached */
    private Shell menu = null;

    /** Last focused item */
    private Component focused = null;


    /** Create empty list box */
    public ChoiceBox(final Style style, final Style menuStyle)
    {
        super(style, style.iconNormal, "");

        // Remember selection menu appearance
        this.menuStyle = menuStyle;
    }

    protected final String getTypeName()
    {
        return "Choice";
    }

    /**
     * Get children count
     */
    public final int getChildCount()
    {
        return this.items.length;
    }

    /**
     * Get selectable item
     */
    public final Component getChild(final int childIndex)
    {
        return this.items[childIndex];
    }

    /**
     * Set list of selectable items
     */
    public final void setItems(final RingBuffer items, final int index)
    {
        // The first size entries of the buffer are copied. Each must be a Label or the cast
        // throws. The new list is then selected by force without firing an event.
        Label[] itemList = new Label[items.size];
        for (int i = itemList.length; --i>=0;)
        {
            itemList[i] = (Label)items.get(i);
        }

        // Remember
        this.items = itemList;

        // Select given item
        this.select(index, true, false);
    }

    /**
     * Getter for selected index
     */
    public final int getSelectedIndex()
    {
        return this.selectedIndex;
    }

    /**
     * Change selected item
     */
    public final void select(final int index, final boolean force, final boolean fireEvent)
    {
        // Check for range
        int selIndex = index;
        int itemCount = this.items.length;
        // Out-of-range indexes are clamped: index 7 with 3 items gives 2. An empty list gives -1,
        // which the next check turns into 0.
        if (selIndex >= itemCount)
        {
            selIndex = itemCount - 1;
        }
        if (selIndex < 0)
        {
            selIndex = 0;
        }

        // Existing ?
        if (force || this.selectedIndex != selIndex)
        {
            // Remember
            this.selectedIndex = selIndex;

            // Set selected label
            this.setText((this.items.length > 0)?
                         this.items[this.selectedIndex].getText():"");

            // Inform rendering
            this.repaint();

            // Fire selection ?
            if (fireEvent)
            {
                // The -3 action is fired only on request, and only when the selection changed or
                // was forced.
                GameScreen.getInstance().dispatchAction(this, -3/*choice changed*/);
            }
        }
    }

    /**
     * Move menu focus (if possible)
     */
    private boolean moveFocus(final int delta)
    {
        // Target shortcuts
        Shell menu = this.menu;
        int itemCount = this.items.length;

        // Get currently focused item
        Component focus = menu.focused;
        // With no focused item the key is left to the menu.
        if (focus == null)
        {
            return false;
        }

        // Same as last uptime?
        if (focus != this.focused)
        {
            // Focus differs from the last call, so the menu's own navigation moved it. The new
            // focus is only recorded.
            this.focused = focus;
            return false;
        }

        // Get next item
        int focusIndex = this.indexOfChild(focus);
        focusIndex += delta;
        // Wrapping happens only past an end. With 3 items, focus 2 and delta +1 give 3, which
        // becomes 0. In-range moves return false so the menu handles them.
        if (focusIndex < 0)
        {
            focusIndex = itemCount - 1;
        }
        else if (focusIndex >= itemCount)
        {
            focusIndex = 0;
        }
        else
        {
            return false;
        }

        // Focus item (if selectable)
        Component item = this.items[focusIndex];
        // An unselectable item at the wrap target leaves focus unchanged and the key unconsumed.
        if (item.isSelectable())
        {
            menu.setFocused(item, 6);

            // Remember as last focused
            this.focused = item;

            return true;
        }

        return false;
    }

    /**
     * Handles a key
     */
    public final boolean handleKey(final int event, final int keyCode)
    {
        boolean consumed = false;
        // A null menu means the popup is closed. The select key (-5 or 10, not on release) opens
        // it.
        if (this.menu == null)
        {
            // Create menu
            if (event != 2 &&
                (keyCode == -5 || keyCode == 10))
            {
                // With no items the key is still consumed, but no menu is created.
                if (this.items.length > 0)
                {
                    // Create menu panel
                    FlowPanel panel = new FlowPanel(GameScreen.getInstance().getDefaultSkin(), -100, 0);

                    for (int i = 0, itemCount = this.items.length; i < itemCount; ++i)
                    {
                        panel.addChild(this.items[i].createView(1));
                    }

                    // Mark selected item as focused
                    this.focused = this.items[this.selectedIndex];

                    // Create menu propagating selected item
                    this.menu = Shell.createWindow(panel);

                    // Apply menu style
                    ((Component)this.menu.getChild(0)).style = this.menuStyle;

                    // Menu actions are passed through
                    this.menu.setHandler(this);

                    // Enter menu
                    GameScreen.getInstance().pushScreen(this.menu, true);
                }

                consumed = true;
            }
        }
        else if (event == 2)
        {
            // Intercept navigation
            if (keyCode == -1)
            {
                // While the menu is open, only release events of keys -1 and -2 are intercepted
                // for wrapping.
                consumed = this.moveFocus(-1);
            }
            else if (keyCode == -2)
            {
                consumed = this.moveFocus(+1);
            }
        }

        return consumed;
    }

    /**
     * Get menu for Node
     */
    public final Menu getMenu(Component child)
    {
        return null;
    }
    
    /**
     * Get the labels identifying the command group keys
     */
    public final Label getSoftKey(Component focus, int position)
    {
        if (position == 3/*middle*/)
        {
            return Menu.selectItem;
        }
        if (position == 2/*right*/)
        {
            return Menu.backItem;
        }
        return null;
    }

    public final boolean accepts(final Object tracker)
    {
        // Acceptance is decided by the shell's handler. With no handler, nothing is accepted.
        EventListener listener = this.getShell().handler;
        if (listener != null)
        {
            return listener.accepts(tracker);
        }
        return false;
    }

    /**
     * Handle events during menu display/handling
     */
    public final void handleEvent(Component sender, final int action)
    {
        // Mark last item as focused
        if (action == -6)
        {
            // Action -6 puts menu focus back on the selected item.
            this.menu.setFocused(this.items[this.selectedIndex], 1);
        }

        // Selected new value ?
        if (action == 1)
        {
            // Find actual index
            this.select(sender.parent.indexOfChild(sender), false, true);
            // The index is the sender's position in its parent. The change fires an event only if
            // it differs, then the popup closes.
            this.closeMenu();
        }

        // Menu dismissed
        else if (action == 2)
        {
            this.closeMenu();
        }
    }

    /**
     * Close selection menu
     */
    private void closeMenu()
    {
        // Close dialog
        GameScreen.getInstance().removeScreen(this.menu, true);

        // Deref
        this.menu = null;

        // Reset sizes fast
        for (int i = 0, itemCount = this.items.length; i < itemCount; ++i)
        {
            // Item bounds are cleared so their sizes are computed afresh next time.
            this.items[i].bounds.clear();
        }
    }
}
