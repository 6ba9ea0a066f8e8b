package unnamed;

import java.util.Hashtable;

public class BannerCache implements AppListener {

	/** A reference to this Suite's context */
	public Suite context;

	private RecordCache store;

	public Hashtable entries = new Hashtable();

	/**
	 * Creates the record store named "Banners"; start and update call this again whenever destroy
	 * has cleared the store.
	 */
	public final void init(final Suite suite) {
		this.context = suite;
		this.store = new RecordCache(suite.getTimerHelper(),"Banners");
	} // init

	public final boolean supportsType(final String type) {
		return "banners".equals(type);
	} // supportsType

	public final void start(final Suite suite) {
		if (this.store == null) init(suite);
	} // start

	public final void update(final Suite suite) {
		if (this.store == null) init(suite);
	} // update

	public final void destroy(final Suite suite) {
		// The store is reset and then set to null, so later start or update calls build a fresh
		// one through init.
		this.store.reset();
		this.store = null;
	} // destroy

	/**
	 * Returns a list of the banner names in the store's index, or Value2.EMPTY_STRING
	 * if there is no index.
	 */
	public final Value2 getIndex() {
		// Every access locks the store object, so reads never see the index halfway through an
		// eviction.
		synchronized (this.store) {
			final Value2 index = this.store.getValue("$index");
			if (index == null)
				return Value2.EMPTY_STRING;
			final Value2 result = Value2.ofEmptyList();
			for (int i=0,N=index.getCount(); i<N; i++) {
				// Each index entry is a (name, time) pair, and only the name at position 0 goes
				// into the result.
				result.plus(index.getAt(i).getAt(0));
			} // for
			return result;
		} // synchronized
	} // getIndex

	/**
	 * Returns the bytes stored for the supplied banner name.
	 * @param name The banner name associated on save
	 */
	public final byte[] loadBytes(final String name) {
		synchronized (this.store) {
			return this.store.getBytes(name);
		} // synchronized
	} // loadBytes

	/**
	 * Persists the supplied bytes and registers an entry in the index. While the
	 * index holds too many entries, the oldest one gets removed.
	 */
	public final void saveBytes(final String name, final byte[] raw) {
		synchronized (this.store) {
			Value2 index = this.store.getValue("$index");
			if (index == null) {
				index = Value2.ofEmptyList();
				this.store.putValue("$index", index);
			}
			// A null payload still adds the name to the index and refreshes its timestamp.
			if (raw != null)
				this.store.putBytes(name, raw);
			index.putPair(Value2.ofString(name), Value2.ofLong(System.currentTimeMillis()));
			final int max = 5;
			// Evicts by smallest timestamp. With 6 entries one pass removes the oldest; on a tie
			// the earliest entry in the index wins.
			while (index.getCount() > max) {
				Value2 oldest = Value2.NULL;
				long oldestTime = Long.MAX_VALUE;
				for (int i=0,N=index.getCount(); i<N; i++) {
					final Value2 fact = index.getAt(i);
					final long time = fact.getAt(1).asLong();
					if (time < oldestTime) {
						oldestTime = time;
						oldest = fact;
					}
				} // for
				// Removes the banner bytes as well as the index entry, so the two never drift
				// apart.
				this.store.remove(oldest.getAt(0).toString());
				index.removeValue(oldest);
			} // while size > max
			// The index is written back after changes, including a newly created one.
			this.store.putValue("$index", index);
		} // synchronized
	} // saveBytes

} // BannerCache
