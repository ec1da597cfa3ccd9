/*
 * Sleeps 30 seconds and clears the owner's pending state, then sends message code 2 with no data
 * if no response came.
 */
package unnamed;

final class TimeoutTask implements Runnable {
	
	private final Watcher owner;
	
	TimeoutTask(final Watcher owner) {
		this.owner = owner;
	}
	
	public final void run() {
		
		try {
			Thread.sleep(30000L);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		
		Watcher.clearPending(owner);
		
		if (!Watcher.isResponded(owner))
			Watcher.getHandler(owner).onMessage(2, null);
			
	}
	
}
