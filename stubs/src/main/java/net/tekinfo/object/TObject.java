/* Stand-in for the net.tekinfo framework, which is not available: an object's definition (table, properties, commands). */
package net.tekinfo.object;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.tekinfo.database.Table;

public class TObject {
	private final String name;
	private final Table table;
	private final String idColumn;
	private final List<String> columns;
	private final Map<String, Property> properties = new LinkedHashMap<String, Property>();
	private final Map<String, Command> commands = new LinkedHashMap<String, Command>();

	public TObject(String name, String idColumn, List<String> columns) {
		this.name = name;
		this.table = new Table(name);
		this.idColumn = idColumn;
		this.columns = columns;
	}

	public String getName() {
		return name;
	}

	public Table getTable() {
		return table;
	}

	public String getIdColumn() {
		return idColumn;
	}

	/** The table's columns; the properties may hold more. */
	public List<String> getColumns() {
		return columns;
	}

	public void addProperty(Property property) {
		properties.put(property.getName(), property);
	}

	public Property getProperty(String name) {
		return properties.get(name);
	}

	public Property[] getProperties() {
		return properties.values().toArray(new Property[0]);
	}

	public void addCommand(Command command) {
		commands.put(command.getName(), command);
	}

	public Command getCommand(String name) {
		return name == null ? null : commands.get(name);
	}
}
