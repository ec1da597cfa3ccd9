/*
 * Adapts a java.io InputStream or OutputStream to ByteStream, with one direction fixed per
 * instance by the constructor used.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoByteStream extends ByteStream {

    private InputStream input = null;
    private OutputStream output = null;

    protected IoByteStream() {
    }

    public IoByteStream(InputStream input) {
        this.input = input;
    }

    public IoByteStream(OutputStream output) {
        this.output = output;
    }

    @Override
    public final int read(final byte[] buffer, final int offset, final int length) throws StreamException {
        // Reading from an instance built for output fails with code 1. Otherwise the result is the
        // underlying read count, including -1 at end of stream.
        if (input == null) {
            throw new StreamException(1, "Cannot read from null inputStream");
        } else {
            try {
                return input.read(buffer, offset, length);
            } catch (IOException exception) {
                // IOExceptions are wrapped with code 0, so callers see only StreamException.
                throw new StreamException(0, exception);
            }
        }
    }

    @Override
    public final void write(final byte[] buffer, final int offset, final int length) throws StreamException {
        if (output == null) {
            throw new StreamException(1, "Cannot write to null outputStream");
        } else {
            try {
                output.write(buffer, offset, length);
            } catch (IOException exception) {
                throw new StreamException(0, exception);
            }
        }
    }
}
