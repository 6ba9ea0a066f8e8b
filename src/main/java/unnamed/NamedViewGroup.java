/*
 * Lays out child components by absolute edges given per child as strings, and finds or replaces
 * children by name. addChild stores a row of strings for each child: row[0] is the name that
 * getChild and setChild search for, and row[1] to row[4] are the top, right, bottom and left
 * edges. layoutChildren resolves those edges with GameScreen.parseDimension against the group's
 * height or width and places each child. The rows array is kept parallel to the superclass child
 * list and grows by doubling.
 */
package unnamed;

public final class NamedViewGroup extends FlowPanel {
	/* fields */
	public String name;
    public boolean dirty;
    
    /**
     * rows[i] describes child i; each loop here reads rows[k] together with super.getChild(k), so
     * a child added any way other than addChild would shift the pairing.
     */
    private String[][] rows = new String[8][];
	
	/* overrides */
	protected final String getTypeName() {
		return "View";
	}
    
    /* methods */
    public NamedViewGroup(String name, Style t) {
        super(t, -100, -100);
        this.name = name;
    }

    /**
     * Linear search on row[0]; when names repeat, the first match wins, and an unknown name gives
     * null.
     */
    public final Component getChild(String name) {
        for (int index = 0, count = super.childCount; index < count; ++index) {
            if (this.rows[index][0].equals(name)) {
                return super.getChild(index);
            }
        }
        return null;
    }
    
    /**
     * An unknown name is ignored without error; only the first matching child is replaced, and the
     * layout is invalidated.
     */
    public final void setChild(String name, Component child) {
        for (int index = 0, count = super.childCount; index < count; ++index) {
            if (this.rows[index][0].equals(name)) {
                super.setChild(index, child);
                super.invalidate();
                return;
            }
        }
    }

    public final void addChild(String[] options, Component child) {
        int count = super.childCount;
        // count is read before the superclass add, so rows[count] is the new child's slot; the
        // ninth child grows the array from 8 to 16.
        if (count >= this.rows.length) {
            String[][] g = new String[count << 1][];
            System.arraycopy(this.rows, 0, g, 0, count);
            this.rows = g;
        }
        this.rows[count] = options;
        super.addChild(child);
    }

    protected final int layoutChildren(int x0, int y0, int width, int height) {
        for (int k = 0, length = super.childCount; k < length; ++k) {
            String[] row = this.rows[k];
            Component child = super.getChild(k);
            // Vertical edges resolve against height and horizontal ones against width; left 10 and
            // right 50 give a 40-wide child at x0 + 10.
            int top = GameScreen.parseDimension(height, row[1]);
            int right = GameScreen.parseDimension(width, row[2]);
            int bottom = GameScreen.parseDimension(height, row[3]);
            int left = GameScreen.parseDimension(width, row[4]);
            child.layout(x0 + left, y0 + top,
                             (right - left), (bottom - top));
        }
        // Each layout marks the group dirty and reports the whole given height as used.
        this.dirty = true;
        return height;
    }
}
