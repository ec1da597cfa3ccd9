package unnamed;

import java.io.ByteArrayInputStream;

/**
 * Decodes a byte buffer with CodecFactory and stores the result in the given message.
 */
public final class PacketReader {
    private final CodecFactory parser;

    public PacketReader() {
        this(new CodecFactory());
    }

    private PacketReader(final CodecFactory parser) {
        this.parser = parser;
    }

    public final void read(Message payload, final byte[] buff) throws ConfigException {
        payload.read(
                parser.newCodec(
                        new StreamDataSource(
                                new ByteArrayInputStream(buff))));
    }
}
