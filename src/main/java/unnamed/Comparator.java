/*
 * Declares one compare method taking two plain Objects, returning an int.
 */
package unnamed;

public interface Comparator {

	int compare(Object o1, Object o2);
}
