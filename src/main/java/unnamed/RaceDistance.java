package unnamed;

public final class RaceDistance {
	
    /**
     * Integer truncations of the given floating values: 402, 805 and 1609.
     */
    public static final int QUARTER_MILE = (int) Math.floor(402.8367919921875);
    public static final int HALF_MILE = (int) Math.floor(805.173583984375);
    public static final int MILE = (int) Math.floor(1609.84716796875);
	
}
