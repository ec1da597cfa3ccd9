/*
 * Ordering contract for ResourceUtil.sort: compare returns a positive value when this element
 * belongs after the other one.
 */
package unnamed;

public interface Sortable {
    int compare(Object other);
}
