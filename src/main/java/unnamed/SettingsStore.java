package unnamed;

import java.util.Hashtable;

/**
 * The settings of a widget, or of the client.
 */
public final class SettingsStore {
    /* fields */
    private RingBuffer items; // of ConfigOption
    /**
     * Only load recomputes this; changing a value later doesn't update it.
     */
    boolean anyVisible;

    private EventListener listener;

    /** Constructor.
     * @param listener the object that will handle any setting changes
     */
    public SettingsStore(EventListener listener) {
        this.items = new RingBuffer();
        this.listener = listener;
    }

    /** Return whether any of the loaded entries is visible.
     * @return <code>true</code> if at least one loaded setting is visible;
     * otherwise, <code>false</code>
     */
    public final boolean hasVisible() {
        return this.anyVisible;
    }

    /** Load the list of database definitions from the specified node.
     * @param node the node source
     */
    public final void load(Value2 node) {
        // Replaces every entry. An empty node leaves the store empty with anyVisible false.
        this.anyVisible = false;
        this.items.clear();
        for (int index = 0, length = node.getCount(); index < length; ++index) {
            Value2 atom = node.getAt(index);
            ConfigOption entry;
            this.items.add(entry = new ConfigOption(atom));
            this.anyVisible = this.anyVisible || entry.isVisible();
        }
    }

    /** Get the number of entries in this database.
     * @return the number of entries in this database
     */
    public final int getCount() {
        return this.items.size;
    }

    /** Get the entry at the specified index.
     * @param index the index of the item to get
     * @return the entry
     */
    public final ConfigOption getItem(int index) {
        return (ConfigOption) this.items.get(index);
    }

    /** Find the entry with the specified key.
     * @param key the key to find
     * @return the entry, or <code>null</code>
     */
    public final ConfigOption findItem(String key) {
        final RingBuffer list = this.items;
        // Linear scan where the first entry with the name wins, so duplicate names hide later
        // entries.
        for (int i = 0 , iSize = list.size; i < iSize; i++) {
            final ConfigOption entry;
            if (((entry = (ConfigOption) list.get(i)).getName().equals(key))) {
                return entry;
            }
        }
        return null;
	}

    /** Get the value of the specified key.
     * @param key the key to find
     * @param defaultValue the value to return if the key isn't found in this database
     * @return the value of the entry, or <code>defaultValue</code>
     */
    public final Value2 getValue(String key, Value2 defaultValue) {
        final ConfigOption cfg;
        // The default is used only when no entry has the key, not when the entry's value is a null
        // node.
        return ((null != (cfg = this.findItem(key))) ? cfg.getValue() : defaultValue);
    }

    /** Set the value of the specified key.
     * @param key the key to set
     * @param value the value of the entry being set
     * @return <code>true</code> if the entry could be set; otherwise <code>false</code>
     */
    public final boolean setValue(String key, Value2 value) {
        final ConfigOption cfg;
        // Unknown keys are never added. Callers must check the result.
        if (null != (cfg = this.findItem(key))) {
            cfg.setValue(value);
            return true;
        }
        return false;
    }

    /** Return the keys and values of all the entries in this database as a single node.
     * @return a node snapshot of the entries in this database
     */
    public final Value2 toCompound() {
        // The list holds each entry's own node object rather than a fresh one.
        final Value2[] result = new Value2[this.getCount()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = this.getItem(i).node;
        }
        return Value2.ofList(result);
    }

    /** Get the keys and values of all the entries in this database as a hash table.
     * @return a hash table snapshot of the entries in this database
     */
    public final Hashtable toHashtable() {
        // Hashtable rejects null keys and values, so every name and value must be non-null. With
        // duplicate names, the last entry wins here.
        final Hashtable result = new Hashtable();
        for (int i = 0, iSize = this.getCount(); i < iSize; i++) {
            final ConfigOption cfg;
            result.put((cfg = this.getItem(i)).getName(),
					cfg.getValue());
        }
		
        return result;
    }

    /** Return the keys and values which have changed since this was last called.
     * @return a node containing the entries that have changed since this was last called,
     * or <code>null</code> if no settings have changed
     */
    public final Value2 takeChanges() {
        final Value2 result = Value2.ofEmptyList();
        for (int i = 0, length = this.getCount(); i < length; ++i) {
            final ConfigOption cfg;
            // The modified flag is cleared even when the value is a null node, so that change is
            // dropped rather than reported later.
            if ((cfg = this.getItem(i)).modified) {
                cfg.modified = false;
                final Value2 someNode;
                if (!(someNode = cfg.getValue()).isNull()) {
                    result.plus(Value2.pair(Value2.ofString(cfg.getName()), someNode));
                }
            }
        }
		
        // Returns null instead of an empty list when nothing is reportable.
        if (result.getCount() > 0) {
            return result;
        }
		
        return null;
    }

    /** Notify the listener if any entry has changed.
     */
    public final void reportChange() {
        // Sends one event however many entries changed, and clears no flags. Calling it again
        // before takeChanges sends the event again.
        for (int i = 0, length = this.getCount(); i < length; ++i) {
            if (this.getItem(i).modified) {
                this.listener.handleEvent(null, -13);
				break;
			}
		}
	}
	
	private static final String OPENBRACE = "${";
	private static final String CLOSEBRACE = "}";
	private static final String OPTIONNAME = ".option.name";
	
	/**
	 * Expand variables for options.
	 * 
	 * @param input the text containing <code>${name}</code> references
	 * @return the text with the references replaced by their values
	 */
	public final String expandVariables(String input) {
		// A "${" with no later "}" is copied as is. For example, "a${x}b" with x set to 5 gives
		// "a5b". The output buffer is only created once a reference is found, so text without
		// references is returned unchanged.
		int start = 0, openAt, closeAt = 0;
		StringBuffer output = null;
		while ((-1 < (openAt = input.indexOf(OPENBRACE, start)))
				&& (-1 < (closeAt = input.indexOf(CLOSEBRACE, openAt)))) {
			if (null == output) {
				output = new StringBuffer();
			}
			output.append(input.substring(start, openAt));
			// The +2 skips the two characters of "${". The name runs to the first "}" after it, so
			// "${a${b}}" looks up "a${b".
			String varName = input.substring(openAt + 2, closeAt), 
					varValue = null;
			// A name ending in ".option.name" gives the option matched by the current value of the
			// setting named before that suffix. An unknown setting leaves varValue null, which
			// StringBuffer appends as "null".
			if (varName.endsWith(OPTIONNAME)) {
				final ConfigOption opt;
				if (null != (opt = this.findItem(varName.substring(0, varName
						.length()
						- OPTIONNAME.length())))) {
					varValue = opt.options.getByValue(opt.getValue()).toString();
				}
			} else {
				varValue = this.getValue(varName, Value2.NULL).toString();
			}
			output.append(varValue);
			// Scanning resumes after the "}", so a value that contains "${" is never expanded
			// again.
			start = closeAt + 1;
		}
		return ((null == output) ? input : output.append(input
				.substring(start)).toString());
	}
}
