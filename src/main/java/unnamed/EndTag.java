/*
 * A parse event for a closing XML tag that keeps its context, prefix and name, and stores a null
 * prefix as an empty string.
 */
package unnamed;

public class EndTag extends ParseEvent
{
	XmlContext owner;
	String prefix, name;
	
	public EndTag(int id, XmlContext owner, String prefix, String name)
	{
		super(id, null);
		this.owner = owner;
		this.prefix = (prefix == null ? "" : prefix);
		this.name = name;
	}
	
	public final String getName()
	{
		return name;
	}
	
	public String toString()
	{
		return ("EndTag " + '<' + '/' + name + '>');
	}
}
