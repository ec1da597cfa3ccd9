package unnamed;

/**
 * Snapshot of the player's statistics, as built by RacingView.getPlayerStats().
 */
public final class CarStats {
	public int races;
	public int wins;
	public int upgrades;
	public int rpEarned;
	public int moneyEarned;
	// total perfect shifts
	public int distance;
	// total metres raced
	public int totalTime;
	// best 1/4 and 1/2 mile times in ms
	public float bestTimeFirst = Float.NaN;
	/**
	 * Like bestTimeFirst, this starts as NaN, and every comparison with NaN is false.
	 */
	public float bestTimeSecond = Float.NaN;
}
