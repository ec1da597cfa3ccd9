package unnamed;

public final class RaceDistance {
	
    /**
     * Race distances in metres, truncated: a quarter mile (402), half a mile (805) and a mile (1609).
     */
    public static final int QUARTER_MILE = (int) Math.floor(402.8367919921875);
    /**
     * The floor and cast drop the fraction, so the values never round up.
     */
    public static final int HALF_MILE = (int) Math.floor(805.173583984375);
    public static final int MILE = (int) Math.floor(1609.84716796875);
	
}
