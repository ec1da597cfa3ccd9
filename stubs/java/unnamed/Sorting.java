// Stand-in for the bundled payment SDK's utilities: an in-place sort, and a submit that sends nothing.
package unnamed;

import java.util.Vector;

final class Sorting {

	/**
	 * Stable insertion sort, in place.
	 */
	static void sort(final Object[] items, final Comparator comparator) {
		for (int i = 1; i < items.length; i++) {
			final Object item = items[i];
			int j = i - 1;
			for (; j >= 0 && comparator.compare(items[j], item) > 0; j--)
				items[j + 1] = items[j];
			items[j + 1] = item;
		}
	}

	/**
	 * Contacts nothing: the listener, if any, hears failure (2), as on a timeout.
	 */
	static void submit(final Vector entries, final String target, final MessageListener2 listener) {
		if (listener != null)
			listener.onMessage(2, null);
	}
}
