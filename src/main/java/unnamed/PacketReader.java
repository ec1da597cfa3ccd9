package unnamed;

import java.io.ByteArrayInputStream;

/**
 * Decodes a byte buffer with DrawableFactory and stores the result in the given message.
 */
public final class PacketReader {
    private final DrawableFactory parser;

    public PacketReader() {
        this(new DrawableFactory());
    }

    private PacketReader(final DrawableFactory parser) {
        this.parser = parser;
    }

    public final void read(Message payload, final byte[] buff) throws ConfigException {
        payload.read(
                parser.parse(
                        new StreamDataSource(
                                new ByteArrayInputStream(buff))));
    }
}
