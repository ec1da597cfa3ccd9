package unnamed;

/**
 * Makes the binary Codec over a byte channel.
 */
public final class CodecFactory {

	/**
	 * Each call wraps the given stream in a new BinaryCodec.
	 */
	public final Codec newCodec(ByteStream stream) {
		return new BinaryCodec(stream, false, true);
	}
}
