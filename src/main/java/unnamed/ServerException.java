package unnamed;

/**
 * Checked exception for server-side failures, with or without a detail message.
 */
public class ServerException extends Exception
{
        /**
         * Creates a new instance of <code>ServerException</code> without detail message.
         */
    public ServerException()
    {
    }

        /**
         * Constructs an instance of <code>ServerException</code> with the specified detail message.
         * 
         * @param msg the detail message.
         */
    public ServerException(String msg)
    {
        super(msg);
    }
}
