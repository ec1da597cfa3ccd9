/*
 * Holds its own copy of a byte array as a ByteSource; getBytes returns that copy itself.
 */
package unnamed;

public final class BytesResource
implements ByteSource {

    private byte[] data;

    public BytesResource(byte[] bytes) {
        this(bytes, bytes.length);
    }

    private BytesResource(byte[] bytes, int byteCount) {
        data = new byte[byteCount];
        System.arraycopy(bytes, 0, data, 0, byteCount);
    }

    public byte[] getBytes() {
        return data;
    }

}
