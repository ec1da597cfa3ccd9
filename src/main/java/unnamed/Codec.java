/*
 * Abstract contract for a codec bound to a ByteStream: subclasses write and read records, a field
 * stop marker, booleans, ints, longs, strings and byte arrays, and they read map, list and set
 * headers. The stream is supplied once through the protected constructor, because the no-argument
 * one is private, and subclasses use it directly. The string methods report ConfigException and
 * the others report StreamException.
 */
package unnamed;

public abstract class Codec
{

	protected ByteStream stream;

	@SuppressWarnings("unused")
	private Codec()
	{
	}
	protected Codec(ByteStream stream)
	{
		this.stream = stream;
	}
	// write methods
	public abstract void writeRecord(FieldDesc desc)
	throws StreamException;
	public abstract void writeFieldStop()
	throws StreamException;
	public abstract void writeBoolean(boolean booleanValue)
	throws StreamException;
	public abstract void writeInt(int i)
	throws StreamException;
	public abstract void writeLong(long l)
	throws StreamException;
	public abstract void writeString(String s)
	throws ConfigException;
	public abstract void writeBytes(byte[] buf)
	throws StreamException;
	public abstract StructHeader readStructHeader();
	// read methods
	public abstract FieldDesc readRecord()
	throws StreamException;
	public abstract MapHeader readMapHeader()
	throws StreamException;
	public abstract ListHeader readListHeader()
	throws StreamException;
	public abstract SetHeader readSetHeader()
	throws StreamException;
	public abstract boolean readBoolean()
	throws StreamException;
	public abstract byte readByte()
	throws StreamException;
	public abstract short readShort()
	throws StreamException;
	public abstract int readInt()
	throws StreamException;
	public abstract long readLong()
	throws StreamException;
	public abstract double readDouble()
	throws StreamException;
	public abstract String readString()
	throws ConfigException;
	public abstract byte[] readBytes()
	throws StreamException;
}
