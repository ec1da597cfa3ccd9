package unnamed;

/**
 * Byte channel under a Codec: reads from and writes to some underlying stream.
 */
public abstract class ByteStream {

	public abstract int read(byte[] buffer, int offset, int length) throws StreamException;

	public abstract void write(byte[] buffer, int offset, int length) throws StreamException;

	/**
	 * Reads exactly length bytes; a stream that ends before that throws.
	 */
	public final int readFully(byte[] buffer, int offset, int length) throws StreamException {
		int got = 0;
		while (got < length) {
			final int chunk = read(buffer, offset + got, length - got);
			// A read that returns zero or a negative count is treated as a closed stream, so this
			// throws instead of looping forever.
			if (chunk <= 0) {
				throw new StreamException(4, "Cannot read. Remote side has closed.");
			}
			got += chunk;
		}
		return got;
	}
}
