// Stand-in for the bundled payment SDK's catalogue of goods.
package unnamed;

import java.util.Enumeration;

interface Round {

	/**
	 * The goods, as Record objects.
	 */
	Enumeration records();

	/**
	 * The currency label shown after each price.
	 */
	String getLabel();

	String getInfo();
}
