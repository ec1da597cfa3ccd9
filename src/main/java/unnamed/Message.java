/*
 * Defines the contract for structs that read themselves from and write themselves to a Codec.
 */
package unnamed;

public interface Message {
   void read(Codec codec) throws ConfigException;

   void write(Codec codec) throws ConfigException;
}
