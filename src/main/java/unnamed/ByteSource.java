package unnamed;

/**
 * Marks data received from the server.
 */
public interface ByteSource {
}
