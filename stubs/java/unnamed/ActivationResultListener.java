// Stand-in for the bundled SMS activation module's result callback.
package unnamed;

/**
 * Hears the outcome of an activation step: 1 SMS sent, 2 failed.
 */
interface ActivationResultListener {

	void showResult(int result);
}
