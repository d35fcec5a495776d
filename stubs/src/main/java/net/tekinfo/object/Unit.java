/* Stand-in for the net.tekinfo framework, which is not available: a property as an operation shows it. */
package net.tekinfo.object;

public class Unit {
	private final String name;

	public Unit(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
