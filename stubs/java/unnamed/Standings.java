// Stand-in for the bundled payment SDK's price list.
package unnamed;

interface Standings {

	/**
	 * The price entry of the good with this (upper-case) key, or null.
	 */
	Standing find(String key);
}
