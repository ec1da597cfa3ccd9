/*
 * Holds a name and group names and renders them as XML; name a with groups {b} gives <v n="a"><g
 * n="b"/></v>. Equality compares names only.
 */
package unnamed;

/**
 * Узел с именем и списком групп, сериализуемый в XML.
 */
final class XmlNode
{
	String name;
	String groups[];

	XmlNode(String vn, String av[])
	{
		name = vn;
		groups = av;
	}
	final String toXml()
	{
		StringBuffer strBuff = new StringBuffer("");
		strBuff.append("<v n=\"").append(name).append("\">");
		for (int k = 0; k < groups.length; k++)
		{
			strBuff.append("<g n=\"").append(groups[k]).append("\"").append("/>");
		}
		strBuff.append("</v>");
		return strBuff.toString();
	}
	public final boolean equals(Object obj)
	{
		return name.equals(((XmlNode) obj).name);
	}
}
