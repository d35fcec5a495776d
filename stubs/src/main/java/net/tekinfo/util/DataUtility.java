/* Stand-in for the net.tekinfo framework, which is not available: text conversions. */
package net.tekinfo.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public final class DataUtility {
	private DataUtility() {
	}

	public static int StringToInt(String s) {
		return (int) StringToLong(s);
	}

	public static long StringToLong(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean StringToBoolean(String s) {
		return s != null && ("true".equalsIgnoreCase(s.trim()) || StringToLong(s) != 0);
	}

	/** Splits on the literal delimiter; empty array for null or empty text. */
	public static String[] StringToArray(String s, String delimiter) {
		if (s == null || s.isEmpty()) {
			return new String[0];
		}
		return s.split(Pattern.quote(delimiter));
	}

	public static Vector<String> StringToVector(String s, String delimiter) {
		Vector<String> vector = new Vector<String>();
		Collections.addAll(vector, StringToArray(s, delimiter));
		return vector;
	}

	/** Parses "k=v" pairs split on the delimiter; null for null or empty text. */
	public static StringHash StringToInfo(String s, String delimiter) {
		if (s == null || s.isEmpty()) {
			return null;
		}
		StringHash info = new StringHash();
		for (String pair : StringToArray(s, delimiter)) {
			int index = pair.indexOf('=');
			if (index > 0) {
				info.put(pair.substring(0, index).trim(), pair.substring(index + 1).trim());
			}
		}
		return info;
	}

	public static boolean IsNumber(String s) {
		return s != null && s.trim().matches("[-+]?\\d+(\\.\\d+)?");
	}

	/** count distinct numbers in [0, total). */
	public static int[] GetRandomNumbers(int total, int count) {
		if (total <= 0 || count <= 0 || count > total) {
			return null;
		}
		List<Integer> all = new ArrayList<Integer>();
		for (int i = 0; i < total; i++) {
			all.add(i);
		}
		Collections.shuffle(all);
		int[] numbers = new int[count];
		for (int i = 0; i < count; i++) {
			numbers[i] = all.get(i);
		}
		return numbers;
	}
}
