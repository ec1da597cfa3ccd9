/*
 * Holds the reward and car setup for one career race, read from a little-endian binary record.
 * readFrom reads prize money, respect bonus and distance. It then builds a CarTuning from a tier
 * byte, a counted list of stat pairs, the final drive, the nitro duration and a counted list of
 * gear ratios.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class CareerRace
{

	public int prizeMoney = 0;
	public int respectBonus = 0;
	public int distance;
	
	public CarTuning section;
	
	public CareerRace()
	{
		super();
	}

	// little-endian int
	private static int readInt(DataInputStream in) throws IOException
	{
		// Least significant byte first: bytes 01 02 00 00 give 0x0201 = 513.
		return (in.readByte() & 0xff) + ((in.readByte() & 0xff) << 8) + ((in.readByte() & 0xff) << 16)
		        + ((in.readByte() & 0xff) << 24);
	}

	// little-endian float
	private static float readFloat(DataInputStream dis) throws IOException
	{
		byte buf[] = new byte[4];
		byte buf2[] = new byte[4];
		dis.readFully(buf);
		for (int k = 0; k < 4; k++)
		{
			// Reversing the bytes lets DataInputStream, which reads big-endian, decode a
			// little-endian float.
			buf2[k] = buf[3 - k];
		}
		return new DataInputStream(new ByteArrayInputStream(buf2)).readFloat();
	}
	
	public void readFrom(DataInputStream dis) throws IOException
	{
		prizeMoney = readInt(dis);
		respectBonus = readInt(dis);
		distance = readInt(dis);
		section = new CarTuning();
		section.tier = dis.readByte();
		int stats = readInt(dis);
		for (int i = 0; i < stats; i++)
		{
			section.statEntries.addElement(new Point(readInt(dis), readInt(dis)));
		}
		section.finalDrive = readFloat(dis);
		section.nitroDuration = readInt(dis);
		int tmp;
		// With a count of zero or less, gearRatios keeps whatever CarTuning set.
		if ((tmp = readInt(dis)) > 0)
		{
			section.gearRatios = new float[tmp];
			for (int i = 0; i < tmp; ++i)
			{
				section.gearRatios[i] = readFloat(dis);
			}
		}
	}
}
