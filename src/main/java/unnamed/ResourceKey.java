/*
 * Key pairing a name with a long value; equality needs both to match, while serial takes no part
 * in equality or hashing.
 */
package unnamed;

public final class ResourceKey {

	public long value;
	public String name;
	public long serial;

	public ResourceKey(final String name, final long value) {
		this.value = value;
		this.name = name;
	}

	public final String toString() {
		// Shows the value in hex: the name "img" with 255 gives "img/ff".
		return this.name + '/' + Long.toString(this.value, 16);
	}

	public final int hashCode() {
		return (int) this.value;
	}

	public final boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj instanceof ResourceKey) {
			final ResourceKey key = (ResourceKey) obj;
			if (this.value == key.value && this.name.equals(key.name)) return true;
		}
		return false;
	}
}
