package unnamed;

/**
 * A pair of ints: an (x, y) offset, an (rpm, torque) point, an (upgrade slot, level) entry or an
 * (action, time) replay event.
 */
public final class Point {
	/**
	 * The fields are public and mutable, so holders change them in place.
	 */
	public int x;
	public int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
