/*
 * Holds one career record (a type, an on flag, a count and a raw payload) and reads it from a
 * binary stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class CareerRecord {
    public int type = 0;
    public boolean enabled = true;
    public int count = 0;
    public byte[] payload = null;

    public CareerRecord(int type, boolean active, int count, byte[] body) {
        this.type = type;
        this.enabled = active;
        this.count = count;
        this.payload = body;
    }

    private CareerRecord() {
    }

    /**
     * Packs the section into the upper bits and the inverted state into bit 0, so section 3 gives
     * 6 when true and 7 when false.
     */
    public static int encodeKey(int section, boolean state) {
        return (section << 1) + (state ? 0 : 1);
    }

    public static CareerRecord read(DataInputStream stream) throws IOException {
        final CareerRecord record = new CareerRecord();
        record.type = stream.readByte();
        record.enabled = stream.readBoolean();
        record.count = stream.readInt();
        // The payload length is a signed 16-bit prefix that comes just before the bytes.
        final short length = stream.readShort();
        record.payload = new byte[length];
        stream.readFully(record.payload);

        return record;
    }
}
