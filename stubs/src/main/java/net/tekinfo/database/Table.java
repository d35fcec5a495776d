/* Stand-in for the net.tekinfo framework, which is not available: the table that stores an object. */
package net.tekinfo.database;

public class Table {
	private final String name;

	public Table(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
