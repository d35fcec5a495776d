/* Stand-in for the net.tekinfo framework, which is not available: one property of an object. */
package net.tekinfo.object;

public class Property {
	private final String name;
	private EnumValue[] enums;

	public Property(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setEnums(EnumValue[] enums) {
		this.enums = enums;
	}

	/** The choices of an enum property, null for any other. */
	public EnumValue[] getEnums() {
		return enums;
	}
}
