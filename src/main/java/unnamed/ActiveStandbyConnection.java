/*
 * Maintains a client session with the active-standby (idle screen) message service and relays its
 * events to one IdleScreen. The factory connects the connection before returning it. register()
 * and update() each build a binary message with BebWriter, send it under the inherited lock, and
 * check the reply's client id and "OK" status. onMessage() parses incoming Activated, Deactivated
 * and KeySelected events and applies them to the listener. The listener is set only by a
 * successful register(), so every event that arrives before that is ignored.
 */
package unnamed;

import com.nokia.mid.ui.lcdui.LCDUIUtils;

import java.io.IOException;
import java.util.Vector;

public final class ActiveStandbyConnection extends ServiceConnection {
	private final String clientId;
	private IdleScreen listener = null;
	/**
	 * Passed to the superclass together with the service URL and version; onMessage matches the
	 * same three names, ignoring case.
	 */
	private static final String[] EVENT_NAMES = new String[]{"Activated", "Deactivated", "KeySelected"};

	/**
	 * Connects before returning, because register() and update() both call checkConnected() first.
	 */
	public static ActiveStandbyConnection create(String clientId) {
		ActiveStandbyConnection c;
		(c = new ActiveStandbyConnection(clientId)).connect();
		return c;
	}

	private ActiveStandbyConnection(String clientId) {
		super("localmsg://nokia.active-standby", "1.0", EVENT_NAMES);
		// Ids longer than 128 characters are rejected; a null id throws NullPointerException from
		// length().
		if (clientId.length() > 128) {
			throw new IllegalArgumentException("Client identifier too long");
		} else {
			this.clientId = clientId;
		}
	}

	public final void connect() {
		super.connect();
	}

	/**
	 * A null text throws NullPointerException and an empty text throws ProtocolException, so both
	 * callers reject bad text before they build or send anything.
	 */
	private static final void checkPersonalizeText(String text) throws ProtocolException {
		if (text == null) {
			throw new NullPointerException("AS personalizeViewText cannot be null");
		} else if (text.length() == 0) {
			throw new ProtocolException("AS personalizeViewText cannot be empty string");
		}
	}

	/**
	 * The listener is stored only after the reply's status is "OK". If validation, sending or the
	 * status check fails, the old listener (often null) stays in place. A ClientException is
	 * wrapped in IOException, and that IOException and every other Throwable are rethrown
	 * undeclared through sneakyThrow.
	 */
	public final synchronized void register(String personalizeText, boolean scrollEvents, IdleScreen listener) {
		try {
			checkPersonalizeText(personalizeText);
			if (listener == null) {
				throw new NullPointerException("AS listener cannot be null");
			}
			byte[] payload;
			BinaryElementReader response;
			checkConnected();
			BebWriter writer;
			CommonMessageParser.writeClientHeader((writer = new BebWriter()), "Register", this.clientId);
			writer.writeWideStringField("personalise_view_text", personalizeText);
			writer.writeBoolean("activate_scroll_events", scrollEvents);
			writer.endStruct();
			payload = writer.buffer.toByteArray();
			synchronized (lock) {
				try {
					(response = request("Register", payload)).readValueElement("client_id", 10, this.clientId);
					String result = response.readNamedElement("status").getString();
					response.readElementOfType("event", -2);

					checkResult(result);
				} catch (ClientException e) {
					throw new IOException("ActiveStandbyConnection: Register failed, " + e);
				} finally {
					// Runs in finally so that waiters are woken whether the request succeeded,
					// failed or returned a malformed reply.
					wakeWaiters();
				}

			}

			this.listener = listener;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Unlike register(), this does not need a listener and leaves the current one unchanged; it
	 * does share the same reply checks and error wrapping.
	 */
	public final synchronized void update(String text, boolean scrollEvents, byte[] icon, String mimeType, String contentText) {
		try {
			checkPersonalizeText(text);
			this.checkConnected();

			BinaryElementReader res;
			byte[] payload;
			BebWriter msg;
			CommonMessageParser.writeClientHeader((msg = new BebWriter()), "Update", this.clientId);
			msg.writeWideStringField("personalise_view_text", text);
			msg.writeBoolean("activate_scroll_events", scrollEvents);
			byte[] imageData = icon;
			String fieldName = "content_icon";
			// A null icon is sent as an empty binary field instead of leaving the field out.
			if (imageData == null) {
				imageData = new byte[0];
			}
			// binary field: header, name, then the raw icon bytes
			msg.currentType = 16;
			msg.checkType(msg.currentType);
			// Length prefix for the hand-written field. With the 12-character name and a 100-byte
			// icon it is 1+12+1+1+100 = 115; with no icon it is 15.
			msg.writeInt(1 + fieldName.length() + 1 + 1 + imageData.length);
			msg.writeByte(16);
			msg.writeString(fieldName);
			msg.writeByte(2);
			for (int i = 0; i < imageData.length; i++) {
				msg.buffer.write(imageData[i]);
			}
			msg.writeStringField("mime_type", mimeType);
			msg.writeWideStringField("content_text", contentText);
			msg.endStruct();

			payload = msg.buffer.toByteArray();
			synchronized (lock) {
				try {
					(res = request("Update", payload)).readValueElement("client_id", 10, this.clientId);
					String status = res.readNamedElement("status").getString();
					res.readElementOfType("event", -2);

					checkResult(status);
				} catch (ClientException ce) {
					throw new IOException("ActiveStandbyConnection: Update failed, " + ce);
				} finally {
					this.wakeWaiters();
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public final void disconnect() {
		super.disconnect();
	}

	/**
	 * Until register() succeeds, messages are dropped before any parsing. If the header fails to
	 * parse, eventType can stay null and the message falls through to the unknown-method branch.
	 * Every parse error is caught, so a bad event is dropped silently.
	 */
	protected final void onMessage(byte[] msg) {
		if (this.listener == null) {
			return;
		} else {
			BinaryElementReader reader = new BinaryElementReader(msg);
			String eventType = null;
			try {
				reader.readElementOfType("event", 14);
				eventType = reader.readElementOfType("name", 13).getText();
				reader.readValueElement("client_id", 10, this.clientId);
			} catch (IOException | ClientException e) {
			}

			try {
				IdleScreen listener;
				if ("Activated".equalsIgnoreCase(eventType)) {
					Vector mimeTypes = new Vector();
					reader.readElementOfType("mime_types", 15);
					Element element = reader.readElement();
					// Reads supported_mime_type strings until an element of type -2 named
					// "mime_types" closes the list. Any other element rejects the whole event.
					while (true) {
						if (element.type == -2 && element.name.equals("mime_types")) {
							mimeTypes.copyInto(new String[mimeTypes.size()]);
							Element rows;
							(rows = reader.readNamedElement("row_count")).checkType((byte) 2);
							int rowCount = (int) rows.value;
							int width = reader.readNamedElement("resolution_width").getInt();
							int height = reader.readNamedElement("resolution_height").getInt();
							reader.readElementOfType("event", -2);
							listener = this.listener;
							CoreUtil.logInfo("S40IdleUI: AS zone activated");
							// The geometry fields are set before refresh() so that the redraw uses
							// the new row count and resolution.
							listener.zoneActive = true;
							listener.rowCount = rowCount;
							listener.resolutionWidth = width;
							listener.resolutionHeight = height;
							listener.refresh();
							return;
						}
						if (element.type == 10 && element.name.equals("supported_mime_type")) {
							mimeTypes.addElement(element.getString());
							element = reader.readElement();
							continue;
						}
						throw new ClientException("Invalid Activated event");
					}
				}
				
				if ("KeySelected".equalsIgnoreCase(eventType)) {
					String key = reader.readNamedElement("key").getString();
					final int keyCode;
					// Only MSK, LeftScrollKey, RightScrollKey and Reload are accepted, mapped to
					// 1–4; any other key rejects the event before the closing element is read.
					if ("MSK".equalsIgnoreCase(key)) {
						keyCode = 1;
					} else if ("LeftScrollKey".equalsIgnoreCase(key)) {
						keyCode = 2;
					} else if ("RightScrollKey".equalsIgnoreCase(key)) {
						keyCode = 3;
					} else {
						if (!"Reload".equalsIgnoreCase(key)) {
							throw new ClientException(new StringBuffer().append("[ActiveStandbyConnection.parseKeySelectedMessage] Invalid key: ").append(key).toString());
						}

						keyCode = 4;
					}

					reader.readElementOfType("event", -2);
					listener = this.listener;
					switch (keyCode) {
						case 1:
							// Shows a splash canvas without waiting for the foreground. If that
							// call throws, the error is logged and foreground stays unchanged.
							final SplashCanvas splash = new SplashCanvas(false);
							try {
								LCDUIUtils.setCurrentNoWaitForForeground(listener.display, splash);
								listener.foreground = true;
							} catch (Throwable e) {
								CoreUtil.logException("requestForeground", e);
							}
							return;
						case 2:
							// The left key moves the selection back one and the right key forward
							// one, each followed by a repaint.
							listener.moveSelection(-1);
							listener.refresh();
							return;
						case 3:
							listener.moveSelection(1);
							listener.refresh();
							return;
						case 4:
							// Reload does not repaint; it runs the listener's exit handler.
							listener.exitHandler.run();
							return;
					}
					
					return;
				}

				if ("Deactivated".equalsIgnoreCase(eventType)) {
					reader.readElementOfType("event", -2);
					listener = this.listener;
					CoreUtil.logInfo("S40IdleUI: AS zone deactivated");
					listener.zoneActive = false;
					return;
				}

				throw new ProtocolException("ActiveStandby server sent an unknown method '" + eventType + "'");
			} catch (IOException | ClientException | ProtocolException e) {
				return;
			}
		}
	}

	private static void checkResult(String result) throws ProtocolException {
		// The check ignores case, so "ok" also passes. A null status fails, because
		// equalsIgnoreCase(null) returns false, and the status becomes the exception message.
		if (!"OK".equalsIgnoreCase(result)) {
			throw new ProtocolException(result, null);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because of erasure the cast is never checked, so the original throwable propagates
		// unchanged. Callers write "throw sneakyThrow(t)" only to satisfy the compiler; the method
		// never returns.
		throw (T) thrown;
	}
}
