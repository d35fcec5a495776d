/* Stand-in for the net.tekinfo framework, which is not available: a command of an object with its type. */
package net.tekinfo.object;

public class Command {
	private final String name;
	private final String type;

	public Command(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
