// Stand-in for the bundled payment SDK's price entry of one good.
package unnamed;

interface Standing {

	/**
	 * The good's price.
	 */
	String getValue();
}
