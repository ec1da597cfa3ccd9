package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Encodes a message with CodecFactory into a byte buffer; PacketReader reads it back.
 */
public final class MessageSerializer {

	public final byte[] serialize(Message message) throws ConfigException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each call gets a new codec over its own in-memory buffer, so calls share no state.
		message.write(new CodecFactory().newCodec(new IoByteStream(out)));
		return out.toByteArray();
	}
}
