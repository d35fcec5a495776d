/* Stand-in for the net.tekinfo framework, which is not available: an ObjectOption row. */
package net.tekinfo.object;

import net.tekinfo.util.StringHash;

public class ObjectOption {
	private final StringHash info;

	public ObjectOption(StringHash info) {
		this.info = info;
	}

	public String getValue() {
		return info.get("option_value");
	}
}
