package unnamed;

import java.io.ByteArrayInputStream;

/**
 * Decodes a byte buffer with CodecFactory and stores the result in the given message.
 */
public final class PacketReader {
    private final CodecFactory factory;

    public PacketReader() {
        this(new CodecFactory());
    }

    private PacketReader(final CodecFactory factory) {
        this.factory = factory;
    }

    public final void read(Message payload, final byte[] buff) throws ConfigException {
        payload.read(
                factory.newCodec(
                        new IoByteStream(
                                new ByteArrayInputStream(buff))));
    }
}
