/*
 * Names one record in a RecordCache and classifies its type string into a kind: image 0, lang 2,
 * code 3, theme 4, anything else 1. A null type throws. exists() and readBytes() look the record
 * up by name, not by key.
 */
package unnamed;

public final class ResourceEntry {
	RecordCache store;
	String name;
	String key;
	int kind;
	boolean cached;

	public ResourceEntry(RecordCache store, String name, String key, String type) {
		this.store = store;
		this.name = name;
		this.key = key;
		if (type.equals("image")) {
			this.kind = 0;
		} else if (type.equals("code")) {
			this.kind = 3;
		} else if (type.equals("theme")) {
			this.kind = 4;
		} else if (type.equals("lang")) {
			this.kind = 2;
		} else {
			this.kind = 1;
		}
	}

	public final boolean exists() {
		return this.store.contains(this.name);
	}

	public final byte[] readBytes() {
		return this.store.getBytes(this.name);
	}
}
