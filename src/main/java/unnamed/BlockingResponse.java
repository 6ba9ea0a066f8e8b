/*
 * Callback that lets a thread block for one reply. Success and failure both store the reply and
 * notify the thread blocked in await().
 */
package unnamed;

public final class BlockingResponse implements Listener {
	private Reply result;
	private boolean done;

	public final void onSuccess(Object target, Reply reply) {
		this.onFailure(target, reply);
	}

	public final void onFailure(Object target, Reply reply) {
		this.result = reply;
		synchronized (this) {
			this.done = true;
			this.notify();
		}
	}

	/**
	 * Returns null if interrupted. On timeout it returns whatever reply was stored, which is null
	 * if none arrived; a timeout of 0 or less does not wait.
	 */
	public final Reply await(int timeoutMs) {
		synchronized (this) {
			long startTime = System.currentTimeMillis();

			int remainingMs;
			while (!this.done && (remainingMs = timeoutMs - (int)(System.currentTimeMillis() - startTime)) > 0) {
				try {
					this.wait(remainingMs);
				} catch (InterruptedException e) {
					return null;
				}
			}
		}

		return this.result;
	}

	public final String toString() {
		return "Core";
	}
}
