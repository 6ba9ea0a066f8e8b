package unnamed;


public class ContentCacheManager implements AppListener {

	public RingBuffer items = new RingBuffer();
	private Value2 pendingRecord;
	private Job pendingAction;
	public Widget clientItem;
	public RecordCache cacheStore;

	private Suite context;

	public final boolean supportsType(final String type) {
		return false;
	} // supportsType

	public final void init(final Suite context) {

		this.context = context;

		// Start the cache store
		this.cacheStore = new RecordCache(context.getTimerHelper(), "client");

		// Temporarily saved data will never survive past termination
		final RingBuffer stores = cacheStore.keys();
		for (int i = 0; i < stores.size; i++) {
			final String name = (String) stores.get(i);
			if (name != null && name.startsWith("tmp_")) cacheStore.remove(name);
		} // for

		// Clear cached data when requested or when the version has changed
		final String v = context.getClient().getAppProperty("MIDlet-Version");
		final Value2 vport = cacheStore.getValue("version");  // previous version
		CoreUtil.logWarning("Version current:" + v + " previous:" + vport);
		final boolean clear = cacheStore.contains("clear");
		// The "clear" flag is removed before the wipe. The wipe keeps the stores "client" and "R".
		if (SplashCanvas.clearCacheRequested || clear) {
			cacheStore.remove("clear");
			CoreUtil.logWarning("Clearing cached data");
			RecordCache.deleteStoresExcept(new String[] { "client","R" });
		}
		// A missing or different version wipes every store except "client". The new version is
		// then recorded, and "dabo" is dropped so start does not restore a record from the old
		// version.
		if (vport == null || !v.equals(vport.toString())) {
			CoreUtil.logWarning("Cleaning RMS");
			RecordCache.deleteStoresExcept(new String[] { "client" });
			CoreUtil.logWarning("Cleaned RMS");
			cacheStore.putValue("version", Value2.ofString(v));
			cacheStore.remove("dabo");
		} // if
		// Cleans out user data when a queue property is present
		if (context.getClient().getAppProperty("queue") != null) {
			CoreUtil.logWarning("Cleaning user info");
			cacheStore.remove("jad");
		} // if

		// Load the client Item
		clientItem = new Widget(context,this);
		clientItem.init(context);

	} // init

	public final void start(final Suite context) {

		// Restores the last record saved by restoreState. No action is queued for it.
		final Value2 value = cacheStore.getValue("dabo");
		if (value != null) {
			this.pendingRecord = value;
			this.pendingAction = null;
			syncItems();
		}

	} // start

	/** On every pass: syncs the cache and optionally runs the pending action */
	public final void update(final Suite context) {

		// At run level 2 or lower the pending action is discarded without running.
		if (context.runLevel <= 2) pendingAction = null;

		syncItems();

	} // update

	public final void destroy(final Suite context) {
		cacheStore.reset();
	}  // destroy

	/** Swap a new cache record in and post an action. */
	public final void restoreState(final Value2 dabo, final Job job) {
		// A null record is not persisted, but it still replaces the pending record.
		if (dabo != null) cacheStore.putValue("dabo", dabo); // Persisted so it can be reloaded later
		this.pendingRecord = dabo;
		this.pendingAction = job;
		context.wake(false);
	} // restoreState

	/** Processes the record in the update queue. */
	private void syncItems() {
		// Mark and sweep: items start as inactive, items named in the record become active again,
		// and the rest are removed.
		if (pendingRecord != null) {
			int L, i;
			// Assume all items are inactive until we see them
			for (L = items.size, i = 0; i < L; i++)
				((Widget) items.get(i)).active = false;
			// Merge the queue into local cache
			Widget item;
			Value2 fact;
			long id;
			for (L = pendingRecord.getCount(), i = 0; i < L; i++) {
				fact = pendingRecord.getAt(i);
				id = fact.getByKey("id").asLong();
				item = findItemById(id);
				if (item == null) {
					item = new Widget(context,this);
					item.applyInfo(fact);
					items.add(item);
					// Only new items are registered with the context; existing ones are updated in
					// place.
					context.addInstance(5,item);
				} else {
					item.applyInfo(fact);  // we still apply new values to existing items
				}
				item.setExtraParams(cacheStore.getValue("P"+id),false);
				item.active = true;
			}
			// Cleared before the sweep, so this record is merged only once.
			pendingRecord = null;  // important - prevents repeats of this queue
			removeStaleItems();    // removes items that are no longer active
			sortItems();
			checkLocale();
		} // if there is an update to consider
		// What kind of action was posted ??
		if (pendingAction != null) {
			// run it
			Microthread mt = context.getAppManager().getCurrent();
			// The current microthread is restored and the action cleared even if execution throws,
			// so a failing action is not retried on the next pass.
			try {
				mt.execute(pendingAction);
			} finally {
				context.getAppManager().setCurrent(mt);
				pendingAction = null;
			}
		} // if there's an action to run
	} // syncItems

	/** Remove all inactive items, so that only active items are left */
	private void removeStaleItems() {
		Widget item;
		// Iterates a copy because removeItem removes entries from items.
		final RingBuffer clone = new RingBuffer(items);
		for (int i = 0; i < clone.size; i++) {
			item = (Widget) clone.get(i);
			if (!item.active) removeItem(item,false);
		} // for each registered item
	} // removeStaleItems

	/**
	 * Sorts the items by their x position, then by their y position.
	 */
	private void sortItems() {
		RingBuffer array = items;
		// Selection sort by posX, then posY: (2,5),(1,9),(1,3) becomes (1,3),(1,9),(2,5). The
		// context order is then updated to match.
		for (int i=0, L=array.size, j; i < L-1 ; i++) {
			Widget ei = (Widget) array.get(i);
			int m = i;
			Widget em = ei;
			for (j = i + 1; j<L; j++) {
				Widget ej = (Widget) array.get(j);
				// least to greatest x-pos
				if ( ej.posX < em.posX || (ej.posX == em.posX && ej.posY < em.posY)) {
					m = j;
					em = ej;
				}
			}
			if (i != m) {
				Object temp = array.get(i);
				array.set(i, em);
				array.set(m, temp);
			} // if
		} // for
		context.reorderInstances(items);
	} // sortItems

	public final Widget findItemById(final long id) {
		Widget b;
		for (int i=0; i<items.size; i++) {
			b = (Widget) items.get(i);
			if (b.id == id) return b;
		} // for
		return null;
	} // findItemById

	protected final void removeItem(final Widget item, final boolean activated) {

		final long id = item.id;
		cacheStore.remove("P"+id);

		// Only an activated removal posts the "dabo/disablewidget" entry.
		if (activated) context.getAppManager().createEntry("dabo/disablewidget",Value2.ofLong(id),id,null,null);

		items.remove(item);
		context.removeInstance(item);

		item.active = false;
		item.destroy(context);

		item.ensureStores();
		item.localStore.clearAll();
		item.workStore.clearAll();

	} // removeItem

	private void checkLocale() {
		final String locale = System.getProperty("microedition.locale");
		for (int i=0; i<items.size; i++) {
			final Widget item = (Widget) items.get(i);
			// Items already at time 0 and state 2 are skipped, so a reset is not repeated.
			if (item.time == 0 && item.state == 2) continue;
			final String lang = item.getLocale();
			if (lang == null) continue;
			// An item whose locale differs from the device locale is reset to time 0 and state 2.
			// Items without a locale are left alone.
			if (!lang.equals(locale)) {
				item.time = 0;
				item.setState(2);
			}
		} // for
	} // checkLocale

}
