package milator.util;

import java.util.Vector;

public class StringUtil {

	private StringUtil() {
	}

	/**
	 * Splits at every occurrence of the literal delimiter, keeping empty pieces, so "a,,b," gives
	 * "a", "", "b", "" and a line without the delimiter gives one piece.
	 */
	public static String[] split(String s, String delim) {
		Vector pieces = new Vector();
		int start = 0;
		int idx;
		while ((idx = s.indexOf(delim, start)) >= 0) {
			pieces.addElement(s.substring(start, idx));
			start = idx + delim.length();
		}
		pieces.addElement(s.substring(start));
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}

	public static boolean startsWithIgnoreCase(String s, String prefix) {
		return s.regionMatches(true, 0, prefix, 0, prefix.length());
	}
}
