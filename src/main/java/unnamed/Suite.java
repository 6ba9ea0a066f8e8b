/*
 * Runs registered objects through a run-level lifecycle on its own thread. Objects are held as
 * InstanceEntry records, each with a run level. run() repeatedly copies the list, initialises
 * every entry, destroys in reverse order those above the current level, then starts and updates
 * the rest in order, releases waiters on that level, and sleeps until woken. setRunLevel,
 * addInstance and removeInstance wake the loop, and an interrupting wake makes it drop the current
 * pass and begin again. Lookup by numeric id goes through a lazily filled class cache and returns
 * the first registered object assignable to that class.
 */
package unnamed;

import javax.microedition.lcdui.Display;

import mango.client.Client;

public final class Suite implements Runnable {
	/**
	 * One slot per id handled in loadClass, so ids must lie in 0..19.
	 */
	private static Class[] classCache;
	
    /** Get the class identified by the specified ID.
     * @param id the id of the class to get
     * @return the class object, or <code>null</code>
     */
	private static Class loadClass(int id) {
		if (null == classCache) {
			classCache = new Class[20];
		}

		if (null == classCache[id]) {
			try {
				switch (id) {
				case 0:
					classCache[id] = Class.forName("unnamed.AppManager");
					break;
				case 1:
					classCache[id] = Class.forName("unnamed.ResourceStore");
					break;
				case 2:
					classCache[id] = Class.forName("unnamed.StandbyScreen");
					break;
				case 3:
					classCache[id] = Class.forName("unnamed.Sampler");
					break;
				case 4:
					classCache[id] = Class.forName("unnamed.Session");
					break;
				case 5:
					classCache[id] = Class.forName("unnamed.MessageHandler");
					break;

				case 6:
					classCache[id] = Class.forName("javax.microedition.midlet.MIDlet");
					break;
				case 7:
					classCache[id] = Class.forName("mango.client.Client");
					break;
				case 8:
					classCache[id] = Class.forName("javax.microedition.lcdui.Display");
					break;
				case 9:
					classCache[id] = Class.forName("unnamed.CoreUtil");
					break;
				case 10:
					classCache[id] = Class.forName("unnamed.TimerHelper");
					break;
				case 11:
					classCache[id] = Class.forName("java.util.Random");
					break;
				case 12:
					classCache[id] = Class.forName("unnamed.ContentCacheManager");
					break;
				case 13:
					classCache[id] = Class.forName("unnamed.NetworkSession");
					break;
				case 14:
					classCache[id] = Class.forName("unnamed.GameScreen");
					break;
				case 15:
					classCache[id] = Class.forName("unnamed.DismissListener");
					break;
				case 16:
					classCache[id] = Class.forName("unnamed.BannerCache");
					break;
				case 17:
					classCache[id] = Class.forName("unnamed.AppController");
					break;
				case 18:
					classCache[id] = Class.forName("unnamed.SoundPlayer");
					break;
				case 19:
					classCache[id] = Class.forName("az");
					break;
				default:
					break;
				}
			} catch (final Throwable e) {
				CoreUtil.logException("Suite.getClass(): Could not load class " + id, e);
				return null;
			}
		}
		if (null == classCache[id]) {
			CoreUtil.logError("Suite.getClass(): Could not load class " + id);
		}
		
		return classCache[id];
	}
	
	/* fields */
	public static Suite instance;
	
	private Thread thread;

	/**
	 * wakeFlag records a wake that came while a pass was running, so awaitWake returns at once
	 * instead of sleeping past it.
	 */
	private boolean wakeFlag;
	/**
	 * waiting tells wake whether the loop is asleep; interrupted makes run() drop the current pass
	 * at its next check.
	 */
	private boolean waiting = false; // are we in a wait?
	private boolean interrupted = false; // has someone interrupted us?

	private RingBuffer instances = new RingBuffer();
	/**
	 * One monitor per run level, so waitOn and notifyLock accept levels 0..9.
	 */
	private Object[] locks;
	
	public int runLevel = 0;
	/** the run level of the last pass that ended, -1 while the level changes */
	private volatile int passedLevel = -1;
	
	/* members initialized on first get */
	private AppManager appManager;
	private Session session;
	private ResourceStore resourceStore;
	private Client client;
	private GameScreen gameScreen;
	private TimerHelper timerHelper;

	/* methods */
	public Suite() {
        Suite.instance = this;
		this.locks = new Object[10];
		for (int i = 0; i < this.locks.length; ++i) {
			this.locks[i] = new Object();
		}
	}

	public final int getRunLevel() {
		return this.runLevel;
	}

	/**
	 * Blocks until a pass ends at exactly this level; a level change resets passedLevel to -1, so
	 * waiters keep waiting, and an interrupt of the waiting thread ends the wait quietly.
	 */
	public void waitOn(int runLevel) {
		synchronized (this.locks[runLevel]) {
			try {
				while (this.passedLevel != runLevel) {
					this.locks[runLevel].wait();
				}
			} catch (InterruptedException e) { }
		}
	}

	private void notifyLock(int runLevel) {
		synchronized (this.locks[runLevel]) {
			// Set under the same lock the waiter holds, so its check-then-wait cannot miss this
			// notify.
			this.passedLevel = runLevel;
			this.locks[runLevel].notifyAll();
		}
	}

	/**
	 * Sleeps only if no wake has come since the last return; the flag is cleared on every return,
	 * so one wake releases at most one wait.
	 */
	private synchronized void awaitWake() {
		try {
			if (!this.wakeFlag) {
				this.waiting = true;
				this.wait();
			}
		} catch (final InterruptedException e) {
			// Obviously someone signalled for us to wake up!
		} finally {
			this.waiting = false;
			this.wakeFlag = false;
		}
	}

	public synchronized void wake(boolean interrupt) {
		this.wakeFlag = true;
		// While the loop sleeps, notifyAll is enough; while a pass runs, interrupted makes it
		// restart at the next check and Thread.interrupt breaks any blocking call it is in.
		if (interrupt && !this.waiting) {
			this.interrupted = true;
			if ((null != this.thread)) {
				try {
					this.thread.interrupt();
				} catch (Throwable t) {
				}
			}
		}
		this.notifyAll();
	}

	public final void poke() {
		this.wake(false);
	}

	/**
	 * Creates the object with its no-argument constructor; any failure is logged and nothing is
	 * added.
	 */
	public final synchronized void addInstanceOf(int runLevel, int id) {
		try {
			final Class clazz;
            if (null != (clazz = Suite.loadClass(id))) {
				this.addInstance(runLevel, clazz.newInstance());
			}
		} catch (final Throwable t) {
			CoreUtil.logException("Suite.addInstanceOfClass(): " + t.getMessage(), t);
		}
	}

	public final synchronized void addInstance(int runLevel, Object obj) {
		// The wake does not interrupt, so the new entry is initialised in the next pass.
		this.instances.add(new InstanceEntry(this, runLevel, obj));
		this.wake(false);
	}

	/**
	 * Matched by identity; the new level takes effect in the next pass, since no wake is issued
	 * here.
	 */
	public final synchronized void setInstanceLevel(Object instance, int runLevel) {
		for (int index = 0, count = this.instances.size; index < count; ++index) {
			final InstanceEntry instanceFrame;
			if (((instanceFrame = (InstanceEntry) this.instances.get(index)).value == instance)) {
				instanceFrame.runLevel = runLevel;
				return;
			}
		}
	}
	
	/**
	 * Entries named in newOrder move, in that order, to the end of the list; unregistered objects
	 * are skipped and unnamed entries keep their order at the front. For A, B, C and newOrder C, A
	 * the result is B, C, A. Searching from the end picks the last entry of an object registered
	 * twice.
	 */
	public final synchronized void reorderInstances(RingBuffer newOrder) {
		final RingBuffer instances = new RingBuffer();
		for (int index = 0, length = newOrder.size; index < length; ++index) {
			final Object instance = newOrder.get(index);
			for (int index2 = this.instances.size - 1; index2 >= 0; --index2) {
				final InstanceEntry instanceFrame;
				if (((instanceFrame = (InstanceEntry) this.instances.get(index2)).value == instance)) {
					instances.add(instanceFrame);
					this.instances.removeAt(index2);
					break;
				}
			}
		}
		for (int index = 0, length = instances.size; index < length; ++index) {
			this.instances.add(instances.get(index));
		}
	}

	public final synchronized void removeInstance(Object obj) {
		for (int i = 0, t = this.instances.size; i < t; ++i) {
			if (((InstanceEntry) this.instances.get(i)).value == obj) {
				this.instances.removeAt(i);
				this.wake(false);
				return;
			}
		}
	}

	public final synchronized Object getInstance(int id) {
		final Class clazz;
		return ((null != (clazz = Suite.loadClass(id)) ? this.findInstance(clazz) : null));
	}

    /**
     * Returns the first entry in list order whose object is of clazz or a subtype; entries with a
     * null value are skipped.
     */
    private synchronized Object findInstance(Class clazz) {
		Object obj = null;
		for (int i = 0; i < this.instances.size; i++) {
			final InstanceEntry cf;
			if ((null != (cf = (InstanceEntry) this.instances.get(i))
						.value) && clazz.isAssignableFrom(cf.value.getClass())) {
				obj = cf.value;
				break;
			}
		}
		return obj;
	}

	/**
	 * Ask the ready app listeners whether any of them supports the given type.
	 * 
	 * @param key the feature to seek
	 * @return <code>true</code> if present; otherwise <code>false</code>
	 */
    public final synchronized boolean hasFeature(String key) {
        for (int i = 0, size = this.instances.size; i < size; i++) {
			final InstanceEntry ic = (InstanceEntry) this.instances.get(i);
			// Only entries already started are asked.
			if (ic.ready && ic.value instanceof AppListener) {
                if (((AppListener) ic.value).supportsType(key)) {
                    return true;
                }
			}
		}
		return false;
	}

	public final Display getDisplay() {
		return (Display) this.getInstance(8);
	}

	public final Client getClient() {
		// Only a non-null lookup is cached, so a missing instance is looked up again on later
		// calls.
		return ((null != this.client) ? this.client : (this.client = (Client) this.getInstance(7)));
	}

	public final GameScreen getGameScreen() {
		return ((null != this.gameScreen) ? this.gameScreen : (this.gameScreen = (GameScreen) this.getInstance(14)));
	}

    public final Session getSession() {
        return ((null != this.session) ? this.session : (this.session = (Session) this.getInstance(4)));
    }
	
	public final AppManager getAppManager() {
		return ((null != this.appManager) ? this.appManager : (this.appManager = (AppManager) this.getInstance(0)));
	}

	public final ResourceStore getResourceStore() {
		return ((null != this.resourceStore) ? this.resourceStore : (this.resourceStore = (ResourceStore) this.getInstance(1)));
	}
    
	public final TimerHelper getTimerHelper() {
		return ((null != this.timerHelper) ? this.timerHelper : (this.timerHelper = (TimerHelper) this.getInstance(10)));
	}

	public final void setRunLevel(int runLevel) {
		synchronized (this) {
			// Logging and the reset of passedLevel happen only on a real change; the wake happens
			// either way and interrupts the running pass for levels 0 and 2.
			if (this.runLevel != runLevel) {
				CoreUtil.logWarning("ENTERING RUNLEVEL " + runLevel);
				this.runLevel = runLevel;
				this.passedLevel = -1;
			}
			this.wake((runLevel == 0) || (runLevel == 2));
		}
	}

	/**
	 * Runs once per entry: active is set in finally, so an entry whose creation or init throws is
	 * never tried again. A null value is created from className first.
	 */
	private void initInstance(InstanceEntry frame) {
		if (!frame.active) {
			try {
				if (null == frame.value) {
					frame.value = Class.forName(frame.className).newInstance();
				}
				if (frame.value instanceof AppListener) {
					((AppListener) frame.value).init(this);
				}
			} catch (final Throwable t) {
				t.printStackTrace();
			} finally {
				frame.active = true;
			}
		}
	}

	/**
	 * ready is set even if start throws, so the entry is then updated and later destroyed like a
	 * started one.
	 */
	private void startInstance(InstanceEntry frame) {
		if (!frame.ready) {
			try {
				if (frame.value instanceof AppListener) {
					((AppListener) frame.value).start(this);
				}
			} catch (final Throwable t) {
                t.printStackTrace();
			} finally {
				frame.ready = true;
			}
		}
	}

	private void updateInstance(InstanceEntry frame) {
		if (frame.ready) {
			try {
				if (frame.value instanceof AppListener) {
					((AppListener) frame.value).update(this);
				}
			} catch (final Throwable t) {
                t.printStackTrace();
			}
		}
	}

	/**
	 * Only ready entries are destroyed; clearing ready lets a later pass at a higher level start
	 * the entry again, while init is not repeated because active stays true.
	 */
	private void destroyInstance(InstanceEntry frame) {
		if (frame.ready) {
			try {
				if (frame.value instanceof AppListener) {
					((AppListener) frame.value).destroy(this);
				}
			} catch (final Throwable t) {
                t.printStackTrace();
			} finally {
				frame.ready = false;
			}
		}
	}

	/**
	 * A copy taken under the lock lets passes run without holding the Suite monitor; registry
	 * changes made during a pass show up in the next one.
	 */
	private synchronized void copyInstancesInto(RingBuffer list) {
		list.clear();
		list.addAll(this.instances);
	}

	/* methods */
	public final void run() {
		try {
			CoreUtil.logWarning("Suite: starting");
            this.thread = Thread.currentThread();
            
            final RingBuffer list = new RingBuffer();
			passes:
			while (true) {
				// Read once per pass; a later change reaches the loop through interrupted or the
				// next wake.
				final int runLevel = this.runLevel;
				this.copyInstancesInto(list);
				// A wake that came before this line is still recorded in wakeFlag, so the loop
				// will not sleep past it.
				this.interrupted = false;
				// THE FORWARD PASS
				for (int index = 0, length = list.size; index < length; ++index) {
					// No interrupt check here, so every entry in the copy is initialised before
					// any shutdown or startup.
					this.initInstance((InstanceEntry) list.get(index));
				}
				// THE REVERSE PASS (for shutdowns)
				for (int index = list.size - 1; index >= 0; --index) {
					if (this.interrupted) {
						continue passes;
					}
					final InstanceEntry frame;
					// Reverse order destroys later entries before earlier ones; at level 1,
					// entries at levels 2 and 3 are destroyed.
					if ((frame = (InstanceEntry) list.get(index)).runLevel > runLevel) {
						this.destroyInstance(frame);
					}
				}
				// Level 0 ends the loop after the shutdown pass, without starting or updating
				// anything.
				if (runLevel == 0) {
					break;
				}
				// THE FORWARD PASS (for startups)
				for (int index = 0, length = list.size; index < length; ++index) {
					if (this.interrupted) {
						continue passes;
					}
					final InstanceEntry frame;
					// Every entry at or below the level is started before any of them is updated.
					if ((frame = (InstanceEntry) list.get(index)).runLevel <= runLevel) {
						this.startInstance(frame);
					}
				}
				// THE FORWARD PASS (for running instances)
				for (int index = 0, length = list.size; index < length; ++index) {
					if (this.interrupted) {
						continue passes;
					}
					final InstanceEntry frame;
					if ((frame = (InstanceEntry) list.get(index)).runLevel <= runLevel) {
						this.updateInstance(frame);
					}
				}
				// Reached only when a whole pass finishes without interruption, releasing the
				// waiters on this level.
				this.notifyLock(runLevel);
				list.clear();
				this.awaitWake(); // blocks
			}
			// We've shut down completely; notify any/all remaining
			// waiters and go away
			CoreUtil.logWarning("Suite: stopped");
			// Releases anything blocked in waitOn(0) before the client is told to finish.
			this.notifyLock(0);
			this.client.notifyDestroyed();
		} catch (final Throwable t) {
		}
	}
}
