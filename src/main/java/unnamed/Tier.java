/*
 * A tier whose rank is stored as text, defaulting to "1". getRank parses it on each call and
 * throws NumberFormatException if the text is not numeric.
 */
package unnamed;

public final class Tier
{
	String name;
	String title;
	String rank = "1";
	
	Tier(String name, String title, String rank)
	{
		this.name = name;
		this.title = title;
		
		if (rank != null)
			this.rank = rank;
	}
	
	public final String getName()
	{
		return name;
	}
	
	public final int getRank()
	{
		return Integer.parseInt(rank);
	}
	
	public final String getTitle()
	{
		return title;
	}
}
