/*
 * Sleeps in two-second steps until the session's timeout, in milliseconds, has passed since run
 * started, rereading the timeout each time, then submits the current circle's entries to the
 * configured target with the session's response listener.
 */
package unnamed;

final class LaunchTask implements Runnable {
    private final GameLauncher owner;

    LaunchTask(GameLauncher _owner) {
        owner = _owner;
    }

    public final void run() {
        for(long timeout = System.currentTimeMillis();
		GameSession
				.getTimeout(GameLauncher
						.getSession(owner))
				+ timeout > System
				.currentTimeMillis();) {
            
            try {
                Thread.sleep(2000L);
            }
            catch(InterruptedException e) {
                // An interrupt is only printed; the wait goes on.
                e.printStackTrace();
            }
        }

        Sorting.submit(GameSession.peekCurrentCircle(GameLauncher.getSession(owner)).entries,
                GameSession.peekConfig(GameLauncher.getSession(owner)).target,
                GameSession.peekResponseListener(GameLauncher.getSession(owner)));
    }
}
