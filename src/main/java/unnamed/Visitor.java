/*
 * Declares one callback receiving a UiBuilder and an object to visit.
 */
package unnamed;

public interface Visitor {

	void visit(UiBuilder ui, Object o);
}
