/*
 * An XML exception that takes its line and column from the parser it is given.
 */
package unnamed;

final class ParseFailure extends XmlException
{
	ParseFailure(XmlParser p, String msg, Exception e)
	{
		super(msg, e, p.line, p.column);
	}
}
