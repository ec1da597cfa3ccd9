/*
 * Implements ByteSource and declares no members of its own.
 */
package unnamed;

public final class EmptyHandler implements ByteSource
{
}
