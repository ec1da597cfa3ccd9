/*
 * Builds a message from a template and queued arguments through one shared instance. start resets
 * and sets the template, append2 adds text, and the add methods queue arguments in order. toString
 * replaces %d, %s and %f specifiers with the queued arguments, then resets both. Because the state
 * is shared, each message must go from start to toString before another begins.
 */
package unnamed;

import java.util.Vector;

public final class StringFormatter {
	private Vector args;
	private StringBuffer buffer;
	private static StringFormatter INSTANCE = new StringFormatter();

	private StringFormatter() {
		this.args = new Vector();
		this.buffer = new StringBuffer();
	}

	public static StringFormatter getInstance() {
		return INSTANCE;
	}

	public final StringFormatter start(String message) {
		buffer.setLength(0);
		args.removeAllElements();
		buffer.append(message);
		return INSTANCE;
	}

	public final StringFormatter append2(String message) {
		buffer.append(message);
		return this;
	}

	public final StringFormatter addInt(int value) {
		args.addElement(new Integer(value));
		return this;
	}

	public final StringFormatter addFloat(float value) {
		args.addElement(new Float(value));
		return this;
	}

	public final StringFormatter addString(String s) {
		args.addElement(s);
		return this;
	}

	public final String toString() {
		String message = buffer.toString();
		StringBuffer stringbuffer = new StringBuffer();
		Vector vector = new Vector();
		Vector vector1 = new Vector();
		int i = 0;
		int pos = message.indexOf('%');
		// Each '%' starts a scan of at most six characters ending at the first 'd', 's' or 'f';
		// "%1$.2f" is exactly six. A '%' with no such letter in reach stays literal, and the next
		// search starts past any specifier just taken.
		for (int strLen = message.length(); pos >= 0; pos = message.indexOf(
				'%', Math.max(i, pos + 1))) {
			stringbuffer.delete(0, stringbuffer.length());
			boolean eof = false;
			int fmtPos = pos;
			do {
				if (fmtPos >= strLen) {
					break;
				}
				char ch = message.charAt(fmtPos);
				stringbuffer.append(ch);
				if (stringbuffer.length() > 6) {
					break;
				}
				if (ch == 'd' || ch == 's' || ch == 'f') {
					eof = true;
					break;
				}
				fmtPos++;
			} while (true);
			if (eof) {
				// Literal text before each specifier goes to vector, the specifier to vector1, so
				// vector ends with one more entry than vector1.
				vector.addElement(message.substring(i, pos));
				vector1.addElement(stringbuffer.toString());
				i = pos + stringbuffer.length();
			}
		}

		vector.addElement(message.substring(i));
		stringbuffer.delete(0, stringbuffer.length());
		for (int j = 0; j < vector1.size(); j++) {
			stringbuffer.append(vector.elementAt(j));
			String s1 = (String) vector1.elementAt(j);
			char c2 = s1.charAt(s1.length() - 1);
			int dPos = s1.indexOf('$');
			int dotPos = s1.indexOf('.');
			// k is the argument index: one digit before '$', counted from 1, so "%2$d" uses the
			// second argument; without '$' the j-th specifier takes the j-th argument. l is the
			// single digit after '.', or -1.
			int k = dPos >= 0 ? (s1.charAt(dPos - 1) - 48) - 1 : j;
			int l = dotPos >= 0 ? s1.charAt(dotPos + 1) - 48 : -1;
			switch (c2) {
			case 100: // 'd'
				stringbuffer.append(((Integer) args.elementAt(k)).toString());
				break;

			case 115: // 's'
				stringbuffer.append((String) args.elementAt(k));
				break;

			case 102: // 'f'
				String s2 = ((Float) args.elementAt(k)).toString();
				// The float is zero-padded or cut to l decimals without rounding. 3.14159 with l =
				// 2 gives "3.14". 1.5 with l = 3 gives "1.500". l = 0 drops the dot, so 3.7 gives
				// "3". A value in exponent form, e.g. "1.0E7", is kept whole.
				if (l >= 0 && s2.indexOf('E') < 0) {
					int i1 = s2.indexOf('.');
					int j1 = s2.length() - i1 - 1;
					if (j1 < l) {
						for (int k1 = j1; k1 < l; k1++) {
							s2 = (new StringBuffer()).append(s2).append('0')
									.toString();
						}

					}
					s2 = s2.substring(0, i1 + l + (l <= 0 ? 0 : 1));
				}
				stringbuffer.append(s2);
				break;
			}
		}

		stringbuffer.append((String) vector.lastElement());
		// Clearing here means a second toString without start returns an empty string.
		buffer.setLength(0);
		args.removeAllElements();
		return stringbuffer.toString();
	}
}
