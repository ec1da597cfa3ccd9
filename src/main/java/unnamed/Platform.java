/*
 * A fixed set of three flag values, 1, 2 and 4; the private constructor lets instances be compared
 * by identity.
 */
package unnamed;

public final class Platform {
    private static Platform ONE = new Platform(0x01);
    private static Platform TWO = new Platform(0x02);
    public static final Platform FOUR = new Platform(0x04);

    private final int value;

    private Platform(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Any other value, including combined bits such as 3, returns null.
     */
    public static Platform fromValue(int value) {
        switch (value) {
            case 0x01:
                return ONE;
            case 0x02:
                return TWO;
            case 0x04:
                return FOUR;
            default:
                return null;
        }
    }
}
