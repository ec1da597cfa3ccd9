/*
 * Keeps typed preferences in five in-memory Hashtables (string, int, float, long and boolean
 * values keyed by String) and persists them as one binary record named "preference.dat". save
 * writes the tables in a fixed order and load must read them back in that same order, replacing
 * each table's contents. A group of boolean settings is cached in static fields: the is-getters
 * call loadSettings whenever needsLoad is set, and the setters raise needsLoad and store into the
 * boolean table. The cached metric flags are also copied into UnitFormatter's static flags.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class GameState {
    static {
        int[] screenSize = new int[]{RaceDistance.QUARTER_MILE, RaceDistance.HALF_MILE};
    }
    /**
     * Format pattern passed to StringFormatter with a level and a distance to build a
     * boolean-table key in logLevelDistance.
     */
    private static String levelMessage = "BeatBossMask on level %1$d distance %2$d";
    /**
     * Starts true, so the first settings getter fills the cached flags from the boolean table.
     */
    private static boolean needsLoad = true;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean indicatorOn;

    private static boolean noDownshift;
    private static boolean metricUnits;
    private static boolean metricWeight;
    private static Hashtable stringPrefs = new Hashtable();
    private static Hashtable intPrefs = new Hashtable();
    private static Hashtable floatPrefs = new Hashtable();
    private static Hashtable longPrefs = new Hashtable();
    private static Hashtable boolPrefs = new Hashtable();

    // each table is written as entries prefixed by true and closed by false
    public static void save() {
        // Any exception, including one from ResourceUtil.saveRecord, is swallowed, so the caller
        // gets no sign that nothing was stored.
        try {
            // 16384 is only the initial capacity; the stream grows if the tables need more room.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(16384);
            DataOutputStream dos = new DataOutputStream(buffer);

            String key;
            Enumeration keys = stringPrefs.keys();
            while (keys.hasMoreElements()) {
                dos.writeBoolean(true);
                key = (String)keys.nextElement();
                dos.writeUTF(key);
                dos.writeUTF((String) stringPrefs.get(key));
            }
            // An empty table still costs this one false byte, so saving five empty tables produces
            // exactly 5 bytes.
            dos.writeBoolean(false);

            keys = intPrefs.keys();
            while (keys.hasMoreElements()) {
                dos.writeBoolean(true);
                key = (String)keys.nextElement();
                dos.writeUTF(key);
                // Unboxing assumes every value in intPrefs is an Integer; a put of another type
                // would throw here and end the whole save.
                dos.writeInt((Integer) intPrefs.get(key));
            }
            dos.writeBoolean(false);

            keys = floatPrefs.keys();
            while (keys.hasMoreElements()) {
                dos.writeBoolean(true);
                key = (String)keys.nextElement();
                dos.writeUTF(key);
                dos.writeFloat((Float) floatPrefs.get(key));
            }
            dos.writeBoolean(false);

            keys = longPrefs.keys();
            while (keys.hasMoreElements()) {
                dos.writeBoolean(true);
                key = (String)keys.nextElement();
                dos.writeUTF(key);
                dos.writeLong((Long) longPrefs.get(key));
            }
            dos.writeBoolean(false);

            keys = boolPrefs.keys();
            while (keys.hasMoreElements()) {
                dos.writeBoolean(true);
                key = (String)keys.nextElement();
                dos.writeUTF(key);
                dos.writeBoolean((Boolean) boolPrefs.get(key));
            }
            dos.writeBoolean(false);

            // Closing before toByteArray makes sure every write has been flushed into the buffer.
            dos.close();
            ResourceUtil.saveRecord("preference.dat", buffer.toByteArray());
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads sections in the order save writes them (string, int, float, long, boolean); a
     * truncated or shorter record makes a read throw EOFException to the caller.
     */
    public static void load() throws IOException {
        byte[] data = ResourceUtil.loadRecord("preference.dat");
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        boolean hasMore = dis.readBoolean();
        String key;
        String valueStr;
        // Each table is cleared just before its own section, so a failure partway leaves that
        // table partly filled, earlier tables replaced and later tables unchanged.
        stringPrefs.clear();
        while (hasMore) {
            key = dis.readUTF();
            valueStr = dis.readUTF();
            stringPrefs.put(key, valueStr);
            hasMore = dis.readBoolean();
        }

        hasMore = dis.readBoolean();
        int valueInt;
        intPrefs.clear();
        while (hasMore) {
            key = dis.readUTF();
            valueInt = dis.readInt();
            intPrefs.put(key, new Integer(valueInt));
            hasMore = dis.readBoolean();
        }

        hasMore = dis.readBoolean();
        float valueFloat;
        floatPrefs.clear();
        while (hasMore) {
            key = dis.readUTF();
            valueFloat = dis.readFloat();
            floatPrefs.put(key, new Float(valueFloat));
            hasMore = dis.readBoolean();
        }

        hasMore = dis.readBoolean();
        long valueLong;
        longPrefs.clear();
        while (hasMore) {
            key = dis.readUTF();
            valueLong = dis.readLong();
            longPrefs.put(key, new Long(valueLong));
            hasMore = dis.readBoolean();
        }

        hasMore = dis.readBoolean();
        boolean valueBool;
        boolPrefs.clear();
        while (hasMore) {
            key = dis.readUTF();
            valueBool = dis.readBoolean();
            boolPrefs.put(key, new Boolean(valueBool));
            hasMore = dis.readBoolean();
        }
    }

    public static void logLevelDistance(int level, int distance) {
        // Each distinct level and distance pair yields its own key, which is then marked true in
        // the boolean table.
        String key = StringFormatter.getInstance().start(levelMessage).addInt(level).addInt(distance).toString();
        putBoolean(key, true);
    }

    public static void putInt(String key, int value) {
        intPrefs.put(key, Integer.valueOf(value));
    }

    public static void putLong(String key, long value) {
        longPrefs.put(key, Long.valueOf(value));
    }

    public static void putFloat(String key, float value) {
        floatPrefs.put(key, Float.valueOf(value));
    }

    /**
     * Copies the cached metricWeight and metricUnits fields, not the value just stored, so
     * UnitFormatter sees a changed metric setting only after loadSettings refreshes those fields.
     */
    public static void putBoolean(String key, boolean value) {
        boolPrefs.put(key, Boolean.valueOf(value));
        UnitFormatter.useMetric = metricWeight;
        UnitFormatter.usePowerMetric = metricUnits;
    }

    public static void putString(String key, String value) {
        stringPrefs.put(key, value);
    }

    public static long getLong(String key, long defaultValue) {
        Long val = (Long) longPrefs.get(key);
        return val != null ? val.longValue() : defaultValue;
    }

    public static float getFloat(String key, float defaultValue) {
        Float val = (Float) floatPrefs.get(key);
        return val != null ? val.floatValue() : defaultValue;
    }

    public static boolean getBooleanOr(String key, boolean defaultValue) {
        Boolean val = (Boolean) boolPrefs.get(key);
        return val != null ? val.booleanValue() : defaultValue;
    }

    public static boolean getBoolean(String key) {
        Boolean val = (Boolean) boolPrefs.get(key);
        // A missing key reads as false.
        return val != null ? val.booleanValue() : false;
    }

    public static String getString(String key) {
        // Returns null when the key is absent.
        return (String) stringPrefs.get(key);
    }

    public static int getInt(String key) {
        Integer val = (Integer) intPrefs.get(key);
        // Returns -1 for a missing key, so a stored -1 cannot be told apart from no entry;
        // getRecordForLevel depends on this.
        return val != null ? val.intValue() : -1;
    }

    public static int getIntOr(String key, int defaultValue) {
        Integer val = (Integer) intPrefs.get(key);
        return val != null ? val.intValue() : defaultValue;
    }

    /**
     * Defaults apply when a key is absent: indicator defaults to true, every other setting to
     * false.
     */
    private static void loadSettings() {
        metricWeight = getBooleanOr("metricWeight", false);
        metricUnits = getBooleanOr("metricUnits", false);
        UnitFormatter.useMetric = metricWeight;
        UnitFormatter.usePowerMetric = metricUnits;
        soundOn = getBooleanOr("sound", false);
        vibrationOn = getBooleanOr("vibration", false);
        indicatorOn = getBooleanOr("indicator", true);
        noDownshift = getBooleanOr("nodownshift", false);
    }

    public static boolean isSoundOn() {
        // loadSettings does not clear needsLoad and no shown code sets it false, so each getter
        // call reloads every cached flag from the boolean table.
        if (needsLoad) {
            loadSettings();
        }
        return soundOn;
    }

    public static boolean isVibrationOn() {
        if (needsLoad) {
            loadSettings();
        }
        return vibrationOn;
    }

    public static boolean isIndicatorOn() {
        if (needsLoad) {
            loadSettings();
        }
        return indicatorOn;
    }

    public static boolean isNoDownshift() {
        if (needsLoad) {
            loadSettings();
        }
        return noDownshift;
    }

    public static boolean isMetricUnits() {
        if (needsLoad) {
            loadSettings();
        }
        return metricUnits;
    }

    public static boolean isMetricWeight() {
        if (needsLoad) {
            loadSettings();
        }
        return metricWeight;
    }

    public static void setMetricWeight(boolean value) {
        // Refreshes the cached flags before storing, so putBoolean below pushes the current cached
        // metric values into UnitFormatter.
        if (needsLoad) {
            loadSettings();
        }
        needsLoad = true;
        putBoolean("metricWeight", value);
    }

    public static void setSoundOn(boolean value) {
        // Raising needsLoad makes the next getter re-read the value stored below.
        needsLoad = true;
        putBoolean("sound", value);
    }

    public static void setVibrationOn(boolean value) {
        needsLoad = true;
        putBoolean("vibration", value);
    }

    public static void setIndicatorOn(boolean value) {
        needsLoad = true;
        putBoolean("indicator", value);
    }

    public static void setNoDownshift(boolean value) {
        needsLoad = true;
        putBoolean("nodownshift", value);
    }

    public static void setMetricUnits(boolean value) {
        needsLoad = true;
        putBoolean("metricUnits", value);
    }

    public static int getRecordForLevel(int level) {
        // The key is "rLgarb" followed by the level, e.g. level 5 reads key "rLgarb5".
        int result = getInt("rLgarb".concat(String.valueOf(level)));
        // An absent entry comes back as -1 from getInt and is reported as 0.
        if (result == -1) {
            result = 0;
        }
        return result;
    }
}
