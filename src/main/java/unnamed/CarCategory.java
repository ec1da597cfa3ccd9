package unnamed;

public final class CarCategory {
    private static CarCategory ONE = new CarCategory(0x01);
    private static CarCategory TWO = new CarCategory(0x02);
    public static final CarCategory FOUR = new CarCategory(0x04);

    private final int value;

    private CarCategory(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public static CarCategory fromValue(int value) {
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
