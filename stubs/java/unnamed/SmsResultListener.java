// Stand-in for the bundled SMS activation module's send-result callback.
package unnamed;

/**
 * Hears how an SMS send ended: 1 sent, 2 to 7 failed (see SmsSender).
 */
interface SmsResultListener {

	void onResult(int result);
}
