/*
 * Encodes and decodes values on a ByteStream in big-endian binary: ints take four bytes, longs
 * eight, field ids two, and strings and byte arrays a four-byte length followed by the raw bytes.
 * Each write builds its bytes in a small per-width array kept by the instance and passes that
 * array to the stream. Each read fills a matching array through readFully and rebuilds the value.
 * A record is a type byte followed by a field id, and a lone zero type byte ends a run of fields,
 * which readRecord detects without reading an id.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class BinaryCodec extends Codec
{

	private boolean pending;
	/**
	 * Scratch arrays for one, two, four and eight bytes, reused by every write so no array is
	 * allocated per value; reads use the separate set below.
	 */
	private byte buf1[], buf2[], buf4[], buf8[];
	private byte readBuf1[], readBuf2[], readBuf4[], readBuf8[];
	public BinaryCodec(ByteStream stream, boolean param, boolean param1)
	{
		super(stream);
		pending = false;
		buf1 = new byte[1];
		buf2 = new byte[2];
		buf4 = new byte[4];
		buf8 = new byte[8];
		readBuf1 = new byte[1];
		readBuf2 = new byte[2];
		readBuf4 = new byte[4];
		readBuf8 = new byte[8];
	}
	// <WriteMethods>
	public final void writeRecord(FieldDesc fieldDesc)
	throws StreamException
	{
		writeByte(fieldDesc.type);
		short bitFlag = fieldDesc.fieldId;
		// High byte first: id 0x0102 is written as 01 02.
		buf2[0] = (byte)(0xff & bitFlag >> 8);
		buf2[1] = (byte)(0xff & bitFlag);
		stream.write(buf2, 0, 2);
	}
	public final void writeFieldStop()
	throws StreamException
	{
		writeByte((byte) 0);
	}
	public final void writeBoolean(boolean flag)
	throws StreamException
	{
		writeByte(flag ? (byte)1 : (byte)0);
	}
	private void writeByte(byte b)
	throws StreamException
	{
		buf1[0] = b;
		stream.write(buf1, 0, 1);
	}
	public final void writeInt(int value)
	throws StreamException
	{
		// writeInt(258) writes 00 00 01 02; masking with 0xff keeps only the shifted byte, also
		// for negative values.
		buf4[0] = (byte)(0xff & value >> 24);
		buf4[1] = (byte)(0xff & value >> 16);
		buf4[2] = (byte)(0xff & value >> 8);
		buf4[3] = (byte)(0xff & value);
		stream.write(buf4, 0, 4);
	}
	public final void writeLong(long value)
	throws StreamException
	{
		buf8[0] = (byte)(0xff & value >> 56);
		buf8[1] = (byte)(0xff & value >> 48);
		buf8[2] = (byte)(0xff & value >> 40);
		buf8[3] = (byte)(0xff & value >> 32);
		buf8[4] = (byte)(0xff & value >> 24);
		buf8[5] = (byte)(0xff & value >> 16);
		buf8[6] = (byte)(0xff & value >> 8);
		buf8[7] = (byte)(0xff & value);
		stream.write(buf8, 0, 8);
	}
	public final void writeString(String value)
	throws ConfigException
	{
		try
		{
			// The length prefix counts encoded bytes, not chars, so a character that takes two
			// UTF-8 bytes adds 2.
			byte bytes[] = value.getBytes("UTF-8");
			writeInt(bytes.length);
			stream.write(bytes, 0, bytes.length);
		}
		catch(UnsupportedEncodingException uee)
		{
			throw new ConfigException("JVM DOES NOT SUPPORT UTF-8");
		}
	}
	public final void writeBytes(byte bytes[])
	throws StreamException
	{
		writeInt(bytes.length);
		stream.write(bytes, 0, bytes.length);
	}
	// </WriteMethods>
	// <ReadMethods>
	public final StructHeader readStructHeader()
	{
		return new StructHeader();
	}
	public final FieldDesc readRecord()
	throws StreamException
	{
		FieldDesc result = new FieldDesc();
		result.type = readByte();
		// A zero type is the end marker written by writeFieldStop; no id follows it, so fieldId is
		// left unset.
		if(result.type == 0)
		{
			return result;
		}
		result.fieldId = readShort();
		return result;
	}
	public final MapHeader readMapHeader()
	throws StreamException
	{
		MapHeader result = new MapHeader();
		result.keyType = readByte();
		result.valueType = readByte();
		result.size = readInt();
		return result;
	}
	public final ListHeader readListHeader()
	throws StreamException
	{
		ListHeader result = new ListHeader();
		result.type = readByte();
		result.size = readInt();
		return result;
	}
	public final SetHeader readSetHeader()
	throws StreamException
	{
		SetHeader result = new SetHeader();
		result.kind = readByte();
		result.count = readInt();
		return result;
	}
	public final boolean readBoolean()
	throws StreamException
	{
		// Only byte 1 is true; any other value, 2 included, reads as false.
		if(readByte() == 1)
		{
			return true;
		}
		return false;
	}
	public final byte readByte()
	throws StreamException
	{
		readBuffer(readBuf1, 0, 1);
		return readBuf1[0];
	}
	public final short readShort()
	throws StreamException
	{
		readBuffer(readBuf2, 0, 2);
		// Masking each byte stops sign extension; bytes FF FE sum to 65534, which the cast to
		// short turns into -2.
		return (short)(((readBuf2[0] & 0xff) << 8) + (readBuf2[1] & 0xff));
	}
	public final int readInt()
	throws StreamException
	{
		readBuffer(readBuf4, 0, 4);
		// Bytes FF FF FF FF give -1 because the top byte, shifted by 24, lands in the sign bit.
		return ((readBuf4[0] & 0xff) << 24) + ((readBuf4[1] & 0xff) << 16) + ((readBuf4[2] & 0xff) << 8) + (readBuf4[3] & 0xff);
	}
	public final long readLong()
	throws StreamException
	{
		readBuffer(readBuf8, 0, 8);
		// Each byte is widened to long before shifting; an int shift by 56 would use only the low
		// five bits of the count and shift by 24.
		return ((long)(readBuf8[0] & 0xff) << 56) + ((long)(readBuf8[1] & 0xff) << 48) + ((long)(readBuf8[2] & 0xff) << 40) 
		+ ((long)(readBuf8[3] & 0xff) << 32) + ((long)(readBuf8[4] & 0xff) << 24) + ((long)(readBuf8[5] & 0xff) << 16) 
		+ ((long)(readBuf8[6] & 0xff) << 8) + (readBuf8[7] & 0xff);
	}
	public final double readDouble()
	throws StreamException
	{
		// The eight bytes are taken as the IEEE 754 bit pattern of the double.
		return Double.longBitsToDouble(readLong());
	}
	public final String readString()
	throws ConfigException
	{
		int bytelen = readInt();
		return readUtf8(bytelen);
	}
	private String readUtf8(int byteLen)
	throws ConfigException
	{
		try
		{
			byte utfBytes[] = new byte[byteLen];
			stream.readFully(utfBytes, 0, byteLen);
			return new String(utfBytes, "UTF-8");
		}
		catch(UnsupportedEncodingException uee)
		{
			throw new ConfigException("JVM DOES NOT SUPPORT UTF-8");
		}
	}
	public final byte[] readBytes()
	throws StreamException
	{
		int size = readInt();
		// A zero prefix yields an empty array and reads nothing more.
		byte res[] = new byte[size];
		stream.readFully(res, 0, size);
		return res;
	}
	private int readBuffer(byte b[], int off, int len)
	throws StreamException
	{
		return stream.readFully(b, 0, len);
	}
	// </ReadMethods>
}
