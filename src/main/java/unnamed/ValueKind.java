/*
 * Two shared instances stand for codes 1 and 2, and fromCode maps a code to its instance,
 * returning null for any other code. The constructor is private, so instances can be compared by
 * identity.
 */
package unnamed;

public final class ValueKind {
    private static ValueKind TYPE_ONE = new ValueKind(1);
    private static ValueKind TYPE_TWO = new ValueKind(2);

    private final int code;

    private ValueKind(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    public static ValueKind fromCode(int code) {
        switch (code) {
            case 1:
                return TYPE_ONE;
            case 2:
                return TYPE_TWO;
            default:
                return null;
        }
    }
}
