/*
 * Axis-aligned rectangle held in four shorts, with a half-open containment test and a right-edge
 * helper.
 */
package unnamed;

public class Rect {
	/**
	 * Stored as shorts, so ints passed to the constructor or set outside -32768..32767 wrap when
	 * cast.
	 */
	public short x, y, width, height;

	public Rect() { }

	public Rect(int x, int y, int w, int h) {
		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) w;
		this.height = (short) h;
	}

	public String toString() {
		StringBuffer b = new StringBuffer(20);
		b.append('[');
		b.append(this.x);
		b.append(',');
		b.append(this.y);
		b.append(' ');
		b.append(this.width);
		b.append(',');
		b.append(this.height);
		b.append(']');
		return b.toString();
	}

    /**
     * Right and bottom edges are excluded: with x 10 and width 5, x values 10 to 14 are inside and
     * 15 is not.
     */
    public final boolean contains(int x, int y) {
        if (this.x <= x && x < this.x + this.width &&
            this.y <= y && y < this.y + this.height) {
            return true;
        }
        return false;
    }

    public final void set(int x, int y, int width, int height) {
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
    }

    public final void clear() {
        this.x = this.y = this.width = this.height = 0;
    }
    
    public final int getRight() {
        return this.x + this.width;
    }
}
