/*
 * A checked exception; the Throwable constructor copies only the cause's message and does not
 * chain the cause itself.
 */
package unnamed;

public class ConfigException extends Exception {

    public ConfigException() {
    }

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(Throwable cause) {
        super(cause.getMessage());
    }
}
