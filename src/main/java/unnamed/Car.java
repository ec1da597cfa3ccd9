package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Contains all the info necessary for updating physical attributes of a car.
 */
public final class Car extends CarTuning implements Sortable
{
	// instance fields
	public String name = "My Car";

	public boolean selected;

	private int baseValue = 0;

	private int[] levels = new int[6];

	private Vector3 upgrades = new Vector3();

	// constructors
	public Car(CarModel carData, int id)
	{
		// tier holds the CarModel id used later to look the data up again in resolve.
		this.tier = carData.getCarId();
		this.baseValue = carData.getTotalCost();
		this.carId = id;
		this.statEntries = carData.getLevelsVector();
		this.finalDrive = carData.getFinalDrive();
		this.gearRatios = carData.getGearRatios();
		this.statEntries = carData.getLevelsVector();
		this.levels = carData.getUpgradeLevels();
		this.nitroDuration = carData.getNitroDuration();
		this.bodyRed = carData.getBodyScaleX();
		this.bodyGreen = carData.getBodyScaleY();
		this.bodyBlue = carData.getBodyScaleZ();
		this.diskRed = carData.getDiskScaleX();
		this.diskGreen = carData.getDiskScaleY();
		this.diskBlue = carData.getDiskScaleZ();
		this.name = carData.getShortName();
		this.selected = false;
	}

	/**
	 * Copies the level entries, gear ratios and levels into fresh objects. The upgrades object itself
	 * is shared with the copy.
	 */
	public final Car copyCar()
	{
		// statEntries must already be created by the superclass, since the copy adds to it.
		Car copy = new Car();
		copy.carId = this.carId;
		copy.selected = this.selected;
		copy.tier = this.tier;
		copy.stage = this.stage;
		for (int i = 0; i < this.statEntries.size(); i++)
		{
			Point pt = (Point) this.statEntries.elementAt(i);
			copy.statEntries.addElement(new Point(pt.x, pt.y));
		}
		copy.bodyRed = this.bodyRed;
		copy.bodyGreen = this.bodyGreen;
		copy.bodyBlue = this.bodyBlue;
		copy.diskRed = this.diskRed;
		copy.diskGreen = this.diskGreen;
		copy.diskBlue = this.diskBlue;
		copy.finalDrive = this.finalDrive;
		copy.nitroDuration = this.nitroDuration;

		if (this.gearRatios != null)
		{
			copy.gearRatios = new float[this.gearRatios.length];
			for (int i = 0; i < this.gearRatios.length; i++)
			{
				copy.gearRatios[i] = this.gearRatios[i];
			}
		}
		copy.name = this.name;
		copy.baseValue = this.baseValue;
		if (this.levels != null)
		{
			copy.levels = new int[this.levels.length];
			for (int i = 0; i < this.levels.length; i++)
			{
				copy.levels[i] = this.levels[i];
			}
		}
		copy.setUpgrades(this.getUpgrades());
		return copy;
	}

	/**
	 * Dummy constructor.
	 */
	public Car()
	{
	}

	/**
	 * Writes all elements of a car into a stream.
	 * 
	 * @param dos the stream to write to
	 */
	public final void writeCar(DataOutputStream dos) throws IOException
	{
		// Id, tier, count and coordinates are written as single bytes, so values outside -128..127
		// wrap.
		dos.write((byte) this.carId);
		dos.write((byte) this.tier);
		dos.writeUTF(this.name);

		dos.write((byte) this.statEntries.size());
		for (int i = 0; i < this.statEntries.size(); i++)
		{
			Point pt = (Point) this.statEntries.elementAt(i);
			dos.write((byte) pt.x);
			dos.write((byte) pt.y);
		}

		dos.writeBoolean(this.selected);

		this.writeTo(dos);

		// Both float triples are always written (NaN when unset), as readCar reads them.
		{
			dos.writeFloat(this.bodyRed);
			dos.writeFloat(this.bodyGreen);
			dos.writeFloat(this.bodyBlue);
		}

		{
			dos.writeFloat(this.diskRed);
			dos.writeFloat(this.diskGreen);
			dos.writeFloat(this.diskBlue);
		}
	}

	/**
	 * Reads car data from a stream.
	 * 
	 * @param dis
	 *           the stream to read from
	 */

	public final void readCar(DataInputStream dis) throws IOException
	{
		// The field order must match writeCar exactly.
		this.carId = dis.readByte();
		this.tier = dis.readByte();
		this.name = dis.readUTF();

		// readByte is signed, so a stored count above 127 reads as negative and adds no entries.
		int numEntries = dis.readByte();
		this.statEntries.removeAllElements();
		for (int i = 0; i < numEntries; i++)
		{
			this.statEntries.addElement(new Point(dis.readByte(), dis.readByte()));
		}

		this.selected = dis.readBoolean();

		this.readFrom(dis);

		this.bodyRed = dis.readFloat();
		this.bodyGreen = dis.readFloat();
		this.bodyBlue = dis.readFloat();

		this.diskRed = dis.readFloat();
		this.diskGreen = dis.readFloat();
		this.diskBlue = dis.readFloat();
	}

	public final CarModel resolve(GameView view)
	{
		// Fills baseValue and levels from the data only on first use, while baseValue is still 0.
		CarModel carData = view.getTileAt(this.tier);
		if (this.baseValue == 0)
		{
			this.baseValue = carData.getTotalCost();
			this.levels = carData.getUpgradeLevels();
		}
		return carData;
	}

	/**
	 * Base cost plus the boost of each level above the stock level for that entry. Entry y = 3
	 * with stock level 1 adds the boosts for levels 2 and 3.
	 */
	public final int getValue()
	{
		int value = 0;
		for (int entry = 0; entry < this.statEntries.size(); entry++)
		{
			int level = ((Point) this.statEntries.elementAt(entry)).y;
			for (int j = 0; j <= level; j++)
			{
				if (this.levels[entry] < j)
				{
					value += UpgradeData.calcBoost(this.baseValue, entry, j);
				}
			}
		}
		return value + this.baseValue;
	}

	public final Vector3 getUpgrades()
	{
		return upgrades;
	}

	public final void setUpgrades(Vector3 upgrades)
	{
		this.upgrades = upgrades;
	}

	/**
	 * Orders cars by getValue, recomputed on each call.
	 */
	public final int compare(Object o)
	{
		int ownValue = getValue();
		int otherValue = ((Car) o).getValue();
		if (ownValue < otherValue)
		{
			return -1;
		}
		if (ownValue > otherValue)
		{
			return 1;
		}
		return 0;
	}

}
