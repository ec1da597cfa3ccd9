// Stand-in for the bundled payment SDK's account menu entry.
package unnamed;

interface BoardItem {

	/**
	 * 0 or 2: a link whose address is getValue; 1: opens the account form.
	 */
	int getType();

	String getValue();
}
