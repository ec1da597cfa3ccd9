/*
 * Static helpers shared across the game. They load a localized string table from a strings.xml
 * resource chosen by locale and look strings up by key. They keep one byte blob per record store
 * name, and offer small string tools (split, replace, UTF-16 byte decoding) and a bubble sort for
 * Vectors. getString returns placeholder text until loadStrings has filled the shared Hashtable,
 * and each later loadStrings call clears the table and fills it again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class ResourceUtil {
    /**
     * getLocaleIndex returns a position in this array, with 0 as the fallback when nothing
     * matches. loadStrings builds "/values/strings.xml" for index 0 and
     * "/values-<code>/strings.xml" for any other index.
     */
    private static final String[] LOCALE_CODES = new String[] { "", "de", "es", "fr", "it", "ru" };
    private static Hashtable strings = new Hashtable();

    /**
     * Reads the bytes as big-endian 16-bit chars and writes each one as 1, 2 or 3 UTF-8 bytes,
     * depending on whether it is at most 0x7F, at most 0x7FF or above. For example, 0x00 0xE9
     * gives C3 A9. Null or odd-length input returns "". The final toString uses the platform
     * default encoding, so the text comes out as intended only where that encoding is UTF-8.
     */
    public static String bytesToString(final byte[] array) {
        if (array == null || array.length % 2 != 0) {
            return "";
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (int i = 0; i < array.length; i += 2) {
            final char c;
            if ((c = (char)(((array[i] & 0xFF) << 8) + (array[i + 1] & 0xFF))) > '\u07ff') {
                byteArrayOutputStream.write(0xE0 | c >> 12);
                byteArrayOutputStream.write(0x80 | (c >> 6 & 0x3F));
                byteArrayOutputStream.write(0x80 | (c & 0x3F));
            }
            else if (c > '\u007f') {
                byteArrayOutputStream.write(0xC0 | c >> 6);
                byteArrayOutputStream.write(0x80 | (c & 0x3F));
            }
            else {
                byteArrayOutputStream.write((byte)c);
            }
        }
        return byteArrayOutputStream.toString();
    }

    /**
     * Splits on a literal separator, not a pattern, and keeps empty pieces; the part after the
     * last separator is always added. For example, split("a,,b", ",") gives ["a", "", "b"], and a
     * string with no separator gives a one-element array.
     */
    public static String[] split(final String s, final String s2) {
        String substring = null;
        final Vector<String> vector = new Vector<String>();
        int i = s.indexOf(s2);
        final int length = s2.length();
        int n = 0;
        while (i >= 0) {
            substring = s.substring(n, i);
            vector.addElement(substring);
            n = i + length;
            i = s.indexOf(s2, n);
        }
        vector.addElement(s.substring(n));
        final String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    /**
     * Returns null if any argument is null; otherwise it replaces every non-overlapping match,
     * from left to right. For example, replace("aXbX", "X", "-") gives "a-b-", and the last search
     * appends the empty remainder and ends the loop.
     */
    public static String replace(String string, final String s, final String s2) {
        String string2 = null;
        if (string != null && s != null && s2 != null) {
            int i = 0;
            int n = 0;
            final StringBuffer sb = new StringBuffer();
            while (i >= 0) {
                if ((i = string.indexOf(s, n)) >= 0) {
                    sb.append(string.substring(n, i));
                    sb.append(s2);
                    n = i + s.length();
                }
                else {
                    sb.append(string.substring(n));
                }
            }
            string2 = sb.toString();
        }
        return string2;
    }

    /**
     * Keeps one record per store: it overwrites record id 1 when the store already holds records
     * and adds one otherwise. Every exception is swallowed, so the caller cannot tell whether the
     * save worked, and the store is closed in finally.
     */
    public static void saveRecord(final String s, final byte[] array) {
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore(s, true);
            if (openRecordStore.getNumRecords() > 0) {
                openRecordStore.setRecord(1, array, 0, array.length);
            }
            else {
                openRecordStore.addRecord(array, 0, array.length);
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                if (openRecordStore != null) {
                    openRecordStore.closeRecordStore();
                }
            }
            catch (Exception ex2) {}
        }
    }

    /**
     * Opens the store with create set to true, so loading a name that has never been saved creates
     * an empty store. Returns record 1, or null when the store is empty or any step throws.
     */
    public static byte[] loadRecord(final String s) {
        RecordStore openRecordStore = null;
        byte[] record = null;
        try {
            openRecordStore = RecordStore.openRecordStore(s, true);
            if (openRecordStore.getNumRecords() > 0) {
                record = openRecordStore.getRecord(1);
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                if (openRecordStore != null) {
                    openRecordStore.closeRecordStore();
                }
            }
            catch (Exception ex2) {}
        }
        return record;
    }

    /**
     * Compares the first two characters of microedition.locale, defaulting to "en-US", against
     * LOCALE_CODES. For example, "fr-FR" gives "fr", which is index 3, while "en" or any unlisted
     * language gives 0.
     */
    public static int getLocaleIndex() {
        String property;
        if ((property = System.getProperty("microedition.locale")) == null) {
            property = "en-US";
        }
        final String substring = property.substring(0, 2);
        int n = 0;
        for (int i = 0; i < LOCALE_CODES.length; ++i) {
            if (substring.compareTo(LOCALE_CODES[i]) == 0) {
                n = i;
                break;
            }
        }
        return n;
    }

    /**
     * Reads the whole resource into array, then scans its text for entries of the form <string
     * name="KEY">VALUE</string>. A key is cut off before any " formatted=" suffix. A value is
     * decoded as modified UTF-8 through readUTF, and then "\n" becomes a newline while a backslash
     * before any other character is simply dropped.
     */
    public static void loadStrings() {
        final int localeIndex = getLocaleIndex();
        final StringBuffer sb = new StringBuffer();
        byte[] array = null;
        sb.append("/values").append((localeIndex != 0) ? "-" : "").append(LOCALE_CODES[localeIndex]).append("/strings.xml");
        ResourceUtil.strings.clear();
        try {
            final InputStream resourceAsStream;
            if ((resourceAsStream = "".getClass().getResourceAsStream(sb.toString())) != null) {
                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int value;
                while ((value = resourceAsStream.read()) != -1) {
                    buffer.write(value);
                }
                array = buffer.toByteArray();
                resourceAsStream.close();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // Offsets found in s are used later as byte offsets into array, so they agree only when
        // the text before each entry decodes to one char per byte.
        final String s = new String(array);
        int indexOf = 0;
        String utf = "";
        int i = 0;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        DataInputStream dataInputStream = null;
        int index = 0;
        int index2 = 0;
        int index3 = 0;
        final StringBuffer sb2 = new StringBuffer();
        while (true) {
            // index holds the start of the next pending XML comment and index2 its end. Once an
            // entry beyond that start has been handled, index goes back to 0, so the next pass
            // searches for the following comment.
            if (index == 0 && (index = s.indexOf("<!--", index3)) > 0) {
                index2 = s.indexOf("-->", index);
            }
            if ((indexOf = s.indexOf("<string name=\"", index3)) < 0) {
                break;
            }
            // Skip entries that lie inside an XML comment
            if (index > 0 && indexOf > index) {
                index = 0;
                // An entry starting before the comment's end lies inside it, so the scan jumps to
                // the comment's end and searches again.
                if (indexOf < index2) {
                    index3 = index2;
                    continue;
                }
            }
            // index4 is the position of the quote-and-bracket that closes the opening tag, and
            // index3 becomes the position of </string>. For example, <string name="OK">Go</string>
            // gives the key "OK" and a 2-byte value "Go".
            index3 = s.indexOf("\">", indexOf);
            final int index4;
            index3 = s.indexOf("</string>", index4 = index3);
            sb.delete(0, sb.length());
            sb.append(s.substring(indexOf + "<string name=\"".length(), index4));
            if ((i = sb.toString().indexOf("\" formatted=")) >= 0) {
                sb.setLength(i);
            }
            final String substring = sb.toString();
            utf = "";
            try {
                // Prefix the raw bytes with their length so readUTF can decode them
                byteArrayOutputStream.reset();
                final short n = (short)(index3 - (index4 + "\">".length()));
                dataOutputStream.writeShort(n);
                dataOutputStream.write(array, index4 + "\">".length(), n);
                final ByteArrayInputStream in = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                utf = (dataInputStream = new DataInputStream(in)).readUTF();
                in.close();
                dataInputStream.close();
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
            sb2.delete(0, sb2.length());
            for (int j = 0; j < utf.length(); ++j) {
                char c;
                // Turns a literal backslash followed by n into a newline; for any other escaped
                // character, only the character after the backslash is kept.
                if ((c = utf.charAt(j)) == '\\') {
                    ++j;
                    if ((c = utf.charAt(j)) == 'n') {
                        c = '\n';
                    }
                }
                sb2.append(c);
            }
            final String string = sb2.toString();
            // A key that appears twice keeps the later value, because put replaces the earlier
            // one.
            ResourceUtil.strings.put(substring, string);
        }
        try {
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        catch (Exception ex3) {}
        // Requests a collection once the whole-file buffer and the temporary streams are no longer
        // needed.
        System.gc();
    }

    /**
     * A missing key returns a visible marker instead of null; for example, "txt_ok" gives
     * "XXX_TXT_OK_XXX".
     */
    public static String getString(final String s) {
        String s2;
        if ((s2 = (String)ResourceUtil.strings.get(s)) == null) {
            s2 = "XXX_" + s.toUpperCase() + "_XXX";
        }
        return s2;
    }

    /**
     * Sorts the vector in place in ascending order with a bubble sort. The first element picks the
     * comparison: Sortable uses compare, String uses compareTo, and any other type leaves the
     * vector unchanged. Passes repeat until one makes no swap; for example, ["c", "a", "b"]
     * becomes ["a", "b", "c"] in the first pass, and a clean second pass stops the loop.
     */
    public static void sort(final Vector vector) {
        int size;
        if ((size = vector.size()) <= 1) {
            return;
        }
        if (vector.elementAt(0) instanceof Sortable) {
            int i = 0;
            int n = 1;
            while (i < size - 1) {
                final Object elementAt;
                if (((Sortable)(elementAt = vector.elementAt(i))).compare(vector.elementAt(i + 1)) > 0) {
                    vector.setElementAt(vector.elementAt(i + 1), i);
                    vector.setElementAt(elementAt, i + 1);
                    n = 0;
                }
                if (++i == size - 1) {
                    if (n != 0) {
                        return;
                    }
                    i = 0;
                    n = 1;
                }
            }
        }
        else if (vector.elementAt(0) instanceof String) {
            int j = 0;
            int n2 = 1;
            while (j < size - 1) {
                final String s;
                if ((s = (String)vector.elementAt(j)).compareTo((String)vector.elementAt(j + 1)) > 0) {
                    vector.setElementAt(vector.elementAt(j + 1), j);
                    vector.setElementAt(s, j + 1);
                    n2 = 0;
                }
                if (++j == size - 1) {
                    if (n2 != 0) {
                        break;
                    }
                    j = 0;
                    n2 = 1;
                }
            }
        }
    }
}
