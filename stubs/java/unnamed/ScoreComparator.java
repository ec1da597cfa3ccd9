// Stand-in for the bundled payment SDK's offer order: smallest RP quantity first.
package unnamed;

final class ScoreComparator implements Comparator {

	public final int compare(final Object o1, final Object o2) {
		return Integer.parseInt(((RpOffer) o1).getQuantity()) - Integer.parseInt(((RpOffer) o2).getQuantity());
	}
}
