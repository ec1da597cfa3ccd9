/*
 * Round-trips protocol messages: MessageSerializer writes a message, PacketReader reads the bytes
 * into a fresh instance, and the two must be equal. Requests are built with setters, and their
 * bytes are compared with fixed images built by hex. Responses have no setters, so each is first
 * read from a record image written directly with a Codec, and serializing it again must give back
 * those exact bytes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MessagesTest {

	/** Writes message with MessageSerializer, reads it into copy with PacketReader, and compares. */
	private static byte[] roundTrip(Message message, Message copy) throws Exception {
		final byte[] bytes = new MessageSerializer().serialize(message);
		new PacketReader().read(copy, bytes);
		assertEquals(message, copy);
		return bytes;
	}

	@Test
	public void everyServerMessageReadsBackTheFieldsItWrote() throws Exception {
		// hex appends one zero byte, so every expected image ends with that byte after its last
		// field.
		assertArrayEquals(hex("0b000100000003707731" + "0b0002000000023432"),
				roundTrip(new GetUserRequest().setPassword("pw1").setUid("42"), new GetUserRequest()));
		assertArrayEquals(hex("0b000100000003707731" + "0b000200000003426f62"),
				roundTrip(new UserChangeRequest("pw1").setName("Bob"), new UserChangeRequest()));

		// The answers have no setters: they are filled from a wire image first.
		final ByteArrayOutputStream wire = new ByteArrayOutputStream();
		final Codec codec = new CodecFactory().newCodec(new IoByteStream(wire));
		// Each record's type byte is paired with its matching write call: 11 before writeString, 8
		// before writeInt, 2 before writeBoolean.
		codec.writeRecord(new FieldDesc("uid", (byte) 11, (short) 1));
		codec.writeString("42");
		codec.writeRecord(new FieldDesc("password", (byte) 11, (short) 2));
		codec.writeString("secret");
		codec.writeRecord(new FieldDesc("name", (byte) 11, (short) 3));
		codec.writeString("Bob");
		codec.writeRecord(new FieldDesc("os", (byte) 8, (short) 4));
		codec.writeInt(4);
		codec.writeFieldStop();
		final UserResponse user = new UserResponse();
		new PacketReader().read(user, wire.toByteArray());
		final UserResponse userCopy = new UserResponse();
		// Identical bytes show that the serializer writes back every field the reader took in,
		// with the same ids and in the same order.
		assertArrayEquals(wire.toByteArray(), roundTrip(user, userCopy));
		assertEquals("42", userCopy.getUid());
		assertEquals("secret", userCopy.getPassword());
		assertEquals("Bob", userCopy.getName());

		// Emptying the stream lets the same codec write the second image from the start.
		wire.reset();
		codec.writeRecord(new FieldDesc("add_money", (byte) 8, (short) 1));
		codec.writeInt(500);
		codec.writeRecord(new FieldDesc("update_user", (byte) 2, (short) 3));
		codec.writeBoolean(true);
		codec.writeFieldStop();
		final UserCommandsResponse commands = new UserCommandsResponse();
		new PacketReader().read(commands, wire.toByteArray());
		final UserCommandsResponse commandsCopy = new UserCommandsResponse();
		assertArrayEquals(wire.toByteArray(), roundTrip(commands, commandsCopy));
		assertTrue(commandsCopy.isAddMoneySet());
		assertEquals(500, commandsCopy.getAddMoney());
		assertFalse(commandsCopy.isAddApSet());
		assertTrue(commandsCopy.isUpdateUserSet());
	}

	private static byte[] hex(String digits) {
		digits += "00";
		final byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Two hex digits make one byte: "0b" gives 11.
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
