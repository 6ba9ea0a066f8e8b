/*
 * A two-element Value holding a key and a node, with type code 6, printed as key=node; equality
 * and hashing go by both elements.
 */
package unnamed;

public final class TagPair extends Value {
    TagPair(Value2 key, Value2 node) {
        this.data = new Value2[]{key, node};
    }

	public final int getType() {
		return 6;
	}
    
    public final String toString() {
		return this.getAt(0) + "=" + this.getAt(1);
	}
    
    public final int getCount() {
        return 2;
    }
    
    public final int hashCode() {
        // XOR is symmetric, so the pairs (a, b) and (b, a) share a hash, while equals, which
        // compares elements in order, tells them apart.
        return getAt(0).hashCode() ^ getAt(1).hashCode();
    }
    
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof TagPair))
            return false;
        TagPair other = (TagPair) o;
        return getAt(0).equals(other.getAt(0)) && getAt(1).equals(other.getAt(1));
    }
}
