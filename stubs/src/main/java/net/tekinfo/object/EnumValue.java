/* Stand-in for the net.tekinfo framework, which is not available: one choice of an enum property. */
package net.tekinfo.object;

import net.tekinfo.system.LocaleManager;

public class EnumValue {
	private final String value;
	private final String display;

	public EnumValue(String value, String display) {
		this.value = value;
		this.display = display;
	}

	public String getValue() {
		return value;
	}

	/** The display text from the object definitions; the host's translations are not here. */
	public String getDisplayValue(LocaleManager manager) {
		return display;
	}
}
