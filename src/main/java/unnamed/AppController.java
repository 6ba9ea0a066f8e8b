/*
 * Acts as the host-facing application manager for a tree of widgets held by a ContentCacheManager.
 * init() must run before start() or any other call, because it fetches the client, screen,
 * session, settings and root from the Suite. start() registers this object for five push-channel
 * request names and brings up the core client widget. From then on, handle() fans push messages
 * out to the matching channels of every widget. The class also resolves text keys through a fixed
 * lookup chain, forwards connection, error, resize and banner events to the core widget's scripts,
 * and keeps a small pool of reusable Microthreads.
 */
package unnamed;

import mango.client.Client;

public class AppController extends Component implements AppManager, AppListener, EventListener, ActionHandler {
	/**
	 * Pool of idle Microthreads, capped at 4 by setCurrent(). Every access synchronizes on the
	 * pool itself.
	 */
	private RingBuffer pool = new RingBuffer();
	public ContentCacheManager root;
	private Session pushRouter;
	private Suite context;
	private Client midlet;
	private GameScreen ui;
	/**
	 * First source in localizeOr(); it is replaced as a whole by setUserInfo().
	 */
	private Value2 properties = Value2.NULL;
	private SettingsStore settings;
	private boolean nameEnabled;
	private String name = "";
	/**
	 * Time of the last connection event 0 or 3. Used to decide whether widgets should repaint as
	 * if for the first time.
	 */
	private long lastPollTime = 0L;

	public AppController() {
		super(null);
	}

	/**
	 * The children are the root's item list, so root must already be set by init().
	 */
	public final int getChildCount() {
		return this.root.items.size;
	}

	public final Component getChild(int index) {
		return (Component) this.root.items.get(index);
	}

	public final void init(Suite ctx) {
		this.context = ctx;
		this.midlet = ctx.getClient();
		this.ui = ctx.getGameScreen();
		this.pushRouter = ctx.getSession();
		this.settings = new SettingsStore(this);
		// The root and the standby screen in start() are both fetched by numeric id from the
		// Suite; the root is cast to ContentCacheManager.
		this.root = (ContentCacheManager) ctx.getInstance(12);
	}

	public final void start(Suite ctx) {
		// handle() receives all five request names, and names it does not recognise are ignored
		// there.
		this.pushRouter.addHandler("channel/push/msg", this);
		this.pushRouter.addHandler("channel/push/info", this);
		this.pushRouter.addHandler("channel/push/join", this);
		this.pushRouter.addHandler("channel/push/leave", this);
		this.pushRouter.addHandler("channel/push/update", this);
		// set up the core client widget
		Widget client = this.root.clientItem;
		client.name = "Core";
		client.start(ctx);
		client.attachCode(client.loadCoreCode());
		client.setState(6);
		client.enterActive();
		client.setVisible(true);
		StandbyScreen screen;
		Widget page;
		// Only when the standby screen shows a widget with a positive id: that widget gets level
		// 4. If it is "Me", the first widget named "Explore" also gets level 4, and the reverse
		// for "Explore"; any other name promotes only the shown widget.
		if ((screen = (StandbyScreen) ctx.getInstance(2)) != null && (page = screen.getContent()) != null &&
				page.id > 0L) {
			ctx.setInstanceLevel(page, 4);
			String targetPage = "Me".equals(page.name) ? "Explore" :
					"Explore".equals(page.name) ? "Me" : null;
			if (targetPage != null) {
				RingBuffer children;
				for (int i = 0, len = (children = this.root.items).size; i < len; i++) {
					Widget widget;
					if (targetPage.equals((widget = (Widget) children.get(i)).name)) {
						ctx.setInstanceLevel(widget, 4);
						return;
					}
				}

			}
		}
	}

	public final void update(Suite ctx) {
	}

	public final void destroy(Suite ctx) {
		this.root.clientItem.destroy(ctx);
		synchronized (this.pool) {
			this.pool.clear();
		}
	}

	public final boolean supportsType(String type) {
		return false;
	}

	public final SettingsStore getSettings() {
		return this.settings;
	}

	public final String localize(String key) {
		return localizeOr(key, null);
	}

	/**
	 * Lookup order is user info, then settings, then the app property, then the system property,
	 * then the default. For example, a key absent from the first two but set as an app property
	 * returns the app property, even when a system property exists.
	 */
	public final String localizeOr(String key, String defaultValue) {
		Value2 val1;
		if (!(val1 = this.properties.getByKey(key)).isNull()) {
			return val1.toString();
		}
		Value2 ovRoot;
		if ((ovRoot = this.settings.getValue(key, null)) != null) {
			return ovRoot.toString();
		}
		String appProp;
		if ((appProp = this.midlet.getAppProperty(key)) != null) {
			return appProp;
		}
		String sysProp;
		if ((sysProp = System.getProperty(key)) != null) {
			return sysProp;
		}
		return defaultValue;
	}

	public final void reportError(int code, boolean goOffline) {
		this.root.clientItem.invokeScript("error", Value2.ofInt(code));
		if (goOffline) {
			this.context.getSession().setActive(false);
		}
	}

	public final void connectionChanged(int event) {
		if (event == 3) {
			long now;
			// An event 3 more than 300000 ms (five minutes) after the last poll marks every widget
			// for first paint. The time is updated on every event 3, so events 3 arriving every
			// four minutes never trigger it.
			if ((now = System.currentTimeMillis()) - this.lastPollTime > 300000L) {
				RingBuffer items;
				for (int i = 0, len = (items = this.root.items).size; i < len; i++) {
					((Widget) items.get(i)).firstPaint = true;
				}
			}

			this.lastPollTime = now;
		} else if (event == 0) {
			this.lastPollTime = System.currentTimeMillis();
		}

		if (event == 3) {
			this.ui.queueRepaintItem(this.ui.topScreen());
		}

		// Events 4 and 0 wake the context; every event, whatever its value, is still passed to the
		// "connection" script.
		if (event == 4 || event == 0) {
			this.context.wake(false);
		}

		this.root.clientItem.invokeScript("connection", Value2.ofInt(event));
	}

	public final boolean isVisible() {
		return this.pushRouter.isReady();
	}

	public final void refresh() {
		this.ui.startAnimating();
	}

	/**
	 * Splits "net/timeout:Lost" into errkey "net" and errmsg "Lost". Without a colon both start as
	 * the whole key, so "net/timeout" gives errkey "net" and errmsg "net/timeout". Both are
	 * trimmed before the script is called.
	 */
	public final String localizeKey(String key) {
		if (key == null) {
			return null;
		}
		String namespace = key;
		int split;
		if ((split = key.indexOf(":")) != -1) {
			namespace = key.substring(0, split);
			key = key.substring(split + 1);
		}

		int slashIdx;
		if ((slashIdx = namespace.indexOf("/")) != -1) {
			namespace = namespace.substring(0, slashIdx);
		}

		namespace = namespace.trim();
		key = key.trim();
		return (String) this.root.clientItem.invokeScript("localizeError",
				Value2.ofList(new Value2[] {Value2.pairOfStrings(
				"errkey", namespace),
				Value2.pairOfStrings(
				"errmsg", key)}));
	}

	public final Microthread getCurrent() {
		synchronized (this.pool) {
			// Reuses the oldest pooled thread, or creates a new interpreter when the pool is
			// empty. Callers should hand it back through setCurrent().
			return this.pool.size == 0 ? new ScriptInterpreter(this, this.context) :
					(Microthread) this.pool.removeAt(0);
		}
	}

	public final void setCurrent(Microthread item) {
		item.clearSlots();
		// Slots are always cleared, but the thread is kept only while the run level is at least 2
		// and fewer than 4 are pooled; otherwise it is dropped.
		if (this.context.runLevel >= 2) {
			synchronized (this.pool) {
				if (this.pool.size < 4) {
					this.pool.add(item);
				}

			}
		}
	}

	public final boolean isActive() {
		return this.nameEnabled;
	}

	public final String getName() {
		return this.name;
	}

	public final void setLabel(String label, boolean enabled) {
		this.name = label;
		this.nameEnabled = enabled;
	}

	public final void exit(String nextUrl) {
		String nokiaNoExit = "Nokia-MIDlet-no-exit";
		String val;
		// The property is resolved through the full localizeOr chain and must equal "true"
		// exactly. When it does, the app stays running and openUrl is told to stay.
		boolean stay = (val = this.localizeOr(nokiaNoExit, null)) != null && val.equals("true");
		if (nextUrl != null) {
			this.midlet.openUrl(nextUrl, stay);
		}

		if (!stay) {
			this.context.setRunLevel(0);
		}
	}

	public final boolean isLocked() {
		return this.settings.getValue("alert", Value2.NULL).isTrue();
	}

	public final Widget getOwner() {
		return this.root.clientItem;
	}
	
	/**
	 * Builds a request bound to a widget id and submits it to the session at once; hasCallback
	 * records whether a listener was given.
	 */
	public final Request createEntry(String string, Value2 value, long l, Object object, Listener listener) {
		Request request;
		(request = new Request()).name = string;
		request.value = value;
		request.target = object;
		request.callback = listener;
		request.hasCallback = listener != null;
		request.widgetId = l;
		this.context.getSession().handle(request);
		return request;
	}

	public final void loadSettings(Value2 loc) {
		this.settings.load(loc);
	}

	public final void setUserInfo(Value2 data) {
		this.properties = data;
	}

	public final Value2 getUserInfo() {
		return this.properties;
	}

	public final void resize(int width, int height) {
		this.getOwner().invokeScript("sizeChanged",
				Value2.pair(Value2.ofInt(width),
				Value2.ofInt(height)));
	}

	public final void openBanner(Value2 value) {
		this.getOwner().invokeScript("banner", value);
	}

	public final void handleEvent(Component comp, int event) {
		// Event -13 is filtered out, and every other event goes to the core widget.
		if (event != -13) {
			this.getOwner().handleEvent(comp, event);
		}
	}

	public final boolean accepts(Object obj) {
		return false;
	}

	public final void handle(Request request, Reply output) {
		String channel;
		Value2 value = request.value;
		// The first element of the value names the channel. Matching channels are first collected
		// from every widget, then the request name chooses which callback they get.
		channel = value.getAt(0).toString();

		RingBuffer channelKeys;
		channelKeys = new RingBuffer();
		RingBuffer items;

		for (int i = 0, size = (items = this.root.items).size; i < size; ++i) {
			Widget widget;
			Channel key;
			if ((key = (widget = (Widget) items.get(i)).findChannel(channel)) != null) {
				channelKeys.add(key);
			}
		}

		if ((channel = request.name).equals("channel/push/msg")) {
			// For a message, the second element is read as a long, and only channels whose id
			// equals it receive the push and the output.
			long time = value.getAt(1).asLong();

			for (int i = 0, size = channelKeys.size; i < size; ++i) {
				Channel key2;
				if ((key2 = (Channel) channelKeys.get(i)).getId() == time) {
					key2.onPush(value, output);
				}
			}

		} else {
			Value2 value2;
			if (channel.equals("channel/push/info")) {
				value2 = value.getAt(1);

				for (int i = 0, size = channelKeys.size; i < size; ++i) {
					((Channel) channelKeys.get(i)).onInfo(value2);
				}

			} else if (channel.equals("channel/push/join")) {
				value2 = value.getAt(1);

				for (int i = 0, size = channelKeys.size; i < size; ++i) {
					((Channel) channelKeys.get(i)).onJoin(value2);
				}

			} else if (channel.equals("channel/push/update")) {
				value2 = value.getAt(1);

				for (int i = 0, size = channelKeys.size; i < size; ++i) {
					((Channel) channelKeys.get(i)).onUpdate(value2);
				}

			} else {
				if (channel.equals("channel/push/leave")) {
					// For a leave, the second element is passed as a guest-name string rather than
					// as a value.
					String guestName = value.getAt(1).toString();

					for (int i = 0, size = channelKeys.size; i < size; ++i) {
						((Channel) channelKeys.get(i)).onLeave(guestName);
					}
				}

			}
		}
	}
}
