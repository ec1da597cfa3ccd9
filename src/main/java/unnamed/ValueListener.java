/*
 * Callback contract for code that is handed a single int value.
 */
package unnamed;

public interface ValueListener
{
	void onValue(int value);
}
