// Stand-in for the bundled SMS activation module's form: no code is ever entered, so it never starts an activation.
package unnamed;

final class ActivationForm {

	private final ActivationResultListener resultListener;

	ActivationForm(final ActivationResultListener resultListener) {
		this.resultListener = resultListener;
	}

	static boolean isCodeEntered(final ActivationForm form) {
		return false;
	}

	static void startActivation(final ActivationForm form) {
	}

	static ActivationResultListener getResultListener(final ActivationForm form) {
		return form.resultListener;
	}
}
