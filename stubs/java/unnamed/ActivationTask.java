// Stand-in for the bundled SMS activation module's code check: it contacts nothing and never reports an activation.
package unnamed;

final class ActivationTask implements Runnable {

	private final CommandListener listener;

	ActivationTask(final CommandListener listener) {
		this.listener = listener;
	}

	public final void run() {
		ActivationForm.getResultListener(CommandListener.getForm(listener)).showResult(2);
	}
}
