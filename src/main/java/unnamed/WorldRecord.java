package unnamed;

/**
 * One world record: car tier (level), distance (400 or 800), car id, time in ms and the holder's
 * name.
 */
public final class WorldRecord {
	/**
	 * Stored 0-based; findRecord converts from the menu's 1-based numbering.
	 */
	private final int level;
	private final int distance;
	private final int carId;
	/**
	 * Lower is better: isNewRecord needs a strictly smaller time.
	 */
	private final int timeMs;
	private final String name;

	WorldRecord(int level, int distance, int carId, int timeMs, String name) {
		this.level = level;
		this.distance = distance;
		this.carId = carId;
		this.timeMs = timeMs;
		this.name = name;
	}

	public final int getLevel() {
		return level;
	}

	public final int getDistance() {
		return distance;
	}

	public final int getCarId() {
		return carId;
	}

	public final int getTimeMs() {
		return timeMs;
	}

	public final String getName() {
		return name;
	}
}
