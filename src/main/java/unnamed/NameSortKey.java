/*
 * Wraps a name that may be null as a Sortable key for ResourceUtil.sort; null names sort before
 * all others, and the rest sort by String.compareTo.
 */
package unnamed;

final class NameSortKey implements Sortable {
    public String name;
    public AnimatedItem widget;
    public int nameSet;

    public NameSortKey(final CarSelectMenu menu, final String s) {
        this.name = s;
        // Set to 1 when a name is given and 0 when it is null.
        this.nameSet = ((this.name == null) ? 0 : 1);
    }

    /**
     * Casts other to NameSortKey, so comparing with any other Sortable throws ClassCastException.
     */
    public final int compare(final Object o) {
        String name;
        if ((name = ((NameSortKey)o).name) == null && this.name != null) {
            return 1;
        }
        if (name != null && this.name == null) {
            return -1;
        }
        if (this.name == null && name == null) {
            return 0;
        }
        return this.name.compareTo(name);
    }
}
