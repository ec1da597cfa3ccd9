// Stand-in for the bundled payment SDK's request watchdog: it sends no request, so no response ever comes.
package unnamed;

final class Watcher {

	private final MessageListener2 handler;

	Watcher(final MessageListener2 handler) {
		this.handler = handler;
	}

	static void clearPending(final Watcher watcher) {
	}

	static boolean isResponded(final Watcher watcher) {
		return false;
	}

	static MessageListener2 getHandler(final Watcher watcher) {
		return watcher.handler;
	}
}
