package unnamed;

/**
 * This class describes a managed screen with publicly available 
 * methods / properties.
 */
public interface Screen {
    

    /**
     * Adds the value to the list.
     * 
     * @param value value object to add
     */
    public void addValue(Value2 value);
    
    /**
     * Removes the value from the list.
     * 
     * @param value value object to remove
     */
    public void removeValueOf(Value2 value);
    
    public Request createEntry(String storeName, Value2 id, long recordId, Object context, Listener listener);

    /**
     * Returns the "model" attached to the screen.
     * 
     * @return {@link Widget}
     */
    public Widget getOwner();

    public boolean isLocked();

    public String getName();

    /**
     * Looks up the string.
     *
     * @param label label key
     * @return processed value
     */
    public String localize(String label);
    
    public String localizeKey(String key);
    
    public String localizeOr(String key, String orValue);

    public boolean isVisible();

    public boolean isActive();

    public Microthread getCurrent();
    public void setCurrent(Microthread control);

    public void setLabel(String label, boolean animate);

    public void setTitle(String title);

    public void resize(int index, int color);

    public void refresh();

    /**
     * Attempts to delete the selected value.
     * 
     * @param selected selected value
     */
    public void deleteValue(Value2 selected);

    /**
     * Changes the flags for the focused value.
     * 
     * @param mask flag mask
     */
    public void setFlag(int mask, boolean unset);
    
    /**
     * Removes the specified menu item.
     * 
     * @param keys ID of the item to remove
     */
    public void removeItem(int keys);

    public SettingsStore getTheme();

    /** The properties set with {@link #removeValueOf} (script natives 304/305). */
    public Value2 getUserInfo();
}
