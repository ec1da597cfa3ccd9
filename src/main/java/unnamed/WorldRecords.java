package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The world-record table, one record per car tier, distance and car, as the server last sent it:
 * an int count, then per record int level, int distance, int car id, int time in ms and the
 * holder's name (DataOutputStream).
 */
public final class WorldRecords {

	/**
	 * The table is empty until the first successful load, and a failed load keeps the previous
	 * table.
	 */
	private static WorldRecord[] records = new WorldRecord[0];

	public static void sync() {
		// Any failure message from load is dropped here.
		load();
	}

	/**
	 * Fetches the table again. Returns null, or the message to show when that failed.
	 */
	public static String load() {
		try {
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					HttpClient.post(null, Endpoint.RECORDS.getTask(), new StringBuffer("users"))));
			// records is swapped only after the whole table has been read, so a short read leaves
			// the old table in place.
			final WorldRecord[] table = new WorldRecord[in.readInt()];
			for (int i = 0; i < table.length; i++) {
				table[i] = new WorldRecord(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readUTF());
			}
			records = table;
			return null;
		} catch (ErrorCodeException e) {
			return e.getMessage();
		} catch (IOException e) {
			// A table that does not decode counts as a failed connection.
			return ServerError.CONNECTION_FAILED.getMessage();
		}
	}

	/**
	 * Shows the message load returned.
	 */
	public static void showMessage(String message, int time) {
		RacingView.instance.showMessage(message, time);
	}

	/**
	 * The level is counted as the records menu shows it, from 1 for the lowest car tier. The first
	 * argument is always 0. Null when there is no record.
	 */
	public static WorldRecord findRecord(int zero, int level, int distance, int carId) {
		// For example, menu level 1 looks up stored level 0. The first argument is not used.
		return find(level - 1, distance, carId);
	}

	/**
	 * True when the time beats the record of this car tier, distance and car, or there is none.
	 */
	public static boolean isNewRecord(int distance, int level, int carId, int timeMs) {
		// Here level is already 0-based, and distance comes before level, unlike in find.
		final WorldRecord record = find(level, distance, carId);
		// A time equal to the record is not a new record.
		return record == null || timeMs < record.getTimeMs();
	}

	private static WorldRecord find(int level, int distance, int carId) {
		// Reads the field once, so a load that swaps the table during the search cannot mix two
		// tables.
		final WorldRecord[] table = records;
		for (int i = 0; i < table.length; i++) {
			final WorldRecord record = table[i];
			if (record.getLevel() == level && record.getDistance() == distance && record.getCarId() == carId) {
				return record;
			}
		}
		return null;
	}
}
