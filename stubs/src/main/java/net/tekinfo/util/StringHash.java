/* Stand-in for the net.tekinfo framework, which is not available: a String-to-String map. */
package net.tekinfo.util;

import java.util.HashMap;

public class StringHash extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	/** A null value removes the key. */
	@Override
	public String put(String key, String value) {
		if (value == null) {
			return remove(key);
		}
		return super.put(key, value);
	}

	public String put(String key, int value) {
		return put(key, String.valueOf(value));
	}

	public String put(String key, long value) {
		return put(key, String.valueOf(value));
	}

	public String put(String key, boolean value) {
		return put(key, String.valueOf(value));
	}
}
