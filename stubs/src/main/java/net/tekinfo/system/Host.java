/*
 * Stand-in for the net.tekinfo framework, which is not available: a caller's session on the host.
 * Records live in one SQLite file (system property tekinfo.database, default cybefen.db in the
 * working folder), opened once per process; on open it runs the stand-in's tables (tekinfo.sql)
 * and the project's schema (schema.sql). Object definitions come from objects.properties.
 */
package net.tekinfo.system;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.tekinfo.database.Condition;
import net.tekinfo.object.Command;
import net.tekinfo.object.EnumValue;
import net.tekinfo.object.Property;
import net.tekinfo.object.TObject;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

public class Host {
	public static final String DATABASE_PROPERTY = "tekinfo.database";
	private static final String[] COMMANDS = {"list", "read", "add", "modify", "delete"};

	private static Connection connection;
	private static final Properties definitions = new Properties();
	private static final Map<String, TObject> objects = new HashMap<String, TObject>();

	private final String token;
	private User user;
	private final StringBuilder foreground = new StringBuilder();
	private final LocaleManager localeManager = new LocaleManager();

	public Host(String token, String address) {
		this.token = token;
	}

	private static synchronized Connection getConnection() throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection("jdbc:sqlite:" + System.getProperty(DATABASE_PROPERTY, "cybefen.db"));
			try (Statement statement = connection.createStatement()) {
				statement.execute("PRAGMA busy_timeout = 5000");
				for (String script : new String[] {"/tekinfo.sql", "/schema.sql"}) {
					for (String sql : readResource(script).split(";")) {
						if (!sql.trim().isEmpty()) {
							statement.execute(sql);
						}
					}
				}
			}
			try (InputStream in = Host.class.getResourceAsStream("/objects.properties")) {
				definitions.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new SQLException("objects.properties: " + e.getMessage());
			}
		}
		return connection;
	}

	private static String readResource(String name) throws SQLException {
		try (InputStream in = Host.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
		} catch (IOException | NullPointerException e) {
			throw new SQLException("cannot read " + name);
		}
	}

	/** The caller: the User whose user_token is the token, null for an anonymous caller. */
	public User getUser() {
		if (user == null && token != null && !token.isEmpty()) {
			Condition condition = new Condition();
			condition.add("user_token", token);
			StringHash info = First(this, "User", condition);
			if (info != null) {
				user = new User(info);
			}
		}
		return user;
	}

	/** The definition of an object, null when it has no table. */
	public TObject getObject(String name) {
		synchronized (Host.class) {
			TObject tobject = objects.get(name);
			if (tobject != null || name == null) {
				return tobject;
			}
			String idColumn = null;
			List<String> columns = new ArrayList<String>();
			try (PreparedStatement statement = getConnection().prepareStatement("SELECT name, pk FROM pragma_table_info(?)")) {
				statement.setString(1, name);
				try (ResultSet rs = statement.executeQuery()) {
					while (rs.next()) {
						columns.add(rs.getString(1));
						if (rs.getInt(2) == 1) {
							idColumn = rs.getString(1);
						}
					}
				}
			} catch (SQLException e) {
				backgroundMessage(2, e.getMessage(), 0);
			}
			if (columns.isEmpty()) {
				return null;
			}
			tobject = new TObject(name, idColumn, columns);
			List<String> names = new ArrayList<String>(columns);
			for (String extra : DataUtility.StringToArray(definitions.getProperty(name + ".properties"), ",")) {
				names.add(extra.trim());
			}
			for (String property : names) {
				Property p = new Property(property);
				String choices = definitions.getProperty(name + "." + property);
				if (choices != null) {
					List<EnumValue> enums = new ArrayList<EnumValue>();
					for (String choice : DataUtility.StringToArray(choices, "|")) {
						int index = choice.indexOf(':');
						enums.add(new EnumValue(choice.substring(0, index).trim(), choice.substring(index + 1).trim()));
					}
					p.setEnums(enums.toArray(new EnumValue[0]));
				}
				tobject.addProperty(p);
			}
			for (String command : COMMANDS) {
				tobject.addCommand(new Command(command, command));
			}
			for (String command : DataUtility.StringToArray(definitions.getProperty(name + ".commands"), ",")) {
				String[] nameType = command.split(":");
				tobject.addCommand(new Command(nameType[0].trim(), nameType[1].trim()));
			}
			objects.put(name, tobject);
			return tobject;
		}
	}

	public StringHash getInfo(TObject object, long id) {
		if (object == null) {
			return null;
		}
		Condition condition = new Condition();
		condition.add(object.getIdColumn(), id);
		Object[] rows = search(object, condition);
		return rows == null ? null : (StringHash) rows[0];
	}

	/** Rows as StringHash keyed by column label, null when nothing matches. */
	public Object[] search(TObject object, Condition condition) {
		if (object == null || condition == null) {
			return null;
		}
		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(condition.getSelect() == null ? "*" : condition.getSelect());
		sql.append(" FROM ").append(quote(object)).append(condition.getWhere());
		if (condition.getOrder() != null) {
			sql.append(" ORDER BY ").append(condition.getOrder()).append(condition.isDesc() ? " DESC" : "");
		}
		if (condition.getCount() > 0 || condition.getSkip() > 0) {
			sql.append(" LIMIT ").append(condition.getCount() > 0 ? condition.getCount() : -1);
			sql.append(" OFFSET ").append(condition.getSkip());
		}
		List<StringHash> rows = new ArrayList<StringHash>();
		synchronized (Host.class) {
			try (PreparedStatement statement = prepare(sql.toString(), condition.getValues());
					ResultSet rs = statement.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					StringHash row = new StringHash();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						row.put(meta.getColumnLabel(i), rs.getString(i));
					}
					rows.add(row);
				}
			} catch (SQLException e) {
				backgroundMessage(2, e.getMessage() + " - " + sql, 0);
				return null;
			}
		}
		return rows.isEmpty() ? null : rows.toArray();
	}

	public int getTotalRecords(TObject object, Condition condition) {
		if (object == null) {
			return 0;
		}
		Condition count = condition.getCopy();
		count.setSelect("COUNT(*) total");
		count.setCount(0);
		count.setSkip(0);
		count.setOrder(null);
		Object[] rows = search(object, count);
		return rows == null ? 0 : DataUtility.StringToInt(((StringHash) rows[0]).get("total"));
	}

	/** Inserts the keys that are columns; the new id, 0 on failure. */
	public long addInfo(TObject object, StringHash info) {
		if (object == null || info == null) {
			return 0;
		}
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (String column : object.getColumns()) {
			if (!column.equals(object.getIdColumn()) && info.containsKey(column)) {
				columns.add(column);
				values.add(info.get(column));
			}
		}
		String sql = "INSERT INTO " + quote(object) + (columns.isEmpty() ? " DEFAULT VALUES"
				: " (" + String.join(", ", columns) + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)");
		synchronized (Host.class) {
			try (PreparedStatement statement = prepare(sql, values)) {
				statement.executeUpdate();
				try (Statement last = getConnection().createStatement();
						ResultSet rs = last.executeQuery("SELECT last_insert_rowid()")) {
					return rs.next() ? rs.getLong(1) : 0;
				}
			} catch (SQLException e) {
				backgroundMessage(2, e.getMessage() + " - " + sql, 0);
				return 0;
			}
		}
	}

	/** Stores the keys that are columns; true when a row changed. */
	public boolean setInfo(TObject object, long id, StringHash info) {
		if (object == null || info == null) {
			return false;
		}
		List<String> sets = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (String column : object.getColumns()) {
			if (!column.equals(object.getIdColumn()) && info.containsKey(column)) {
				sets.add(column + " = ?");
				values.add(info.get(column));
			}
		}
		if (sets.isEmpty()) {
			return false;
		}
		values.add(id);
		return update("UPDATE " + quote(object) + " SET " + String.join(", ", sets) + " WHERE " + object.getIdColumn() + " = ?", values) > 0;
	}

	public boolean setInfo(TObject object, long id, StringHash info, boolean all) {
		return setInfo(object, id, info);
	}

	/** True when the statement ran, also when no row matched. */
	public boolean delete(TObject object, Condition condition) {
		if (object == null || condition == null) {
			return false;
		}
		return update("DELETE FROM " + quote(object) + condition.getWhere(), condition.getValues()) >= 0;
	}

	/** True when the row was deleted. */
	public boolean delete(TObject object, long id, StringHash info) {
		if (object == null) {
			return false;
		}
		Condition condition = new Condition();
		condition.add(object.getIdColumn(), id);
		return update("DELETE FROM " + quote(object) + condition.getWhere(), condition.getValues()) > 0;
	}

	/** The count of changed rows, -1 on failure. */
	private int update(String sql, List<Object> values) {
		synchronized (Host.class) {
			try (PreparedStatement statement = prepare(sql, values)) {
				return statement.executeUpdate();
			} catch (SQLException e) {
				backgroundMessage(2, e.getMessage() + " - " + sql, 0);
				return -1;
			}
		}
	}

	private PreparedStatement prepare(String sql, List<Object> values) throws SQLException {
		PreparedStatement statement = getConnection().prepareStatement(sql);
		for (int i = 0; i < values.size(); i++) {
			statement.setObject(i + 1, values.get(i));
		}
		return statement;
	}

	private static String quote(TObject object) {
		return "\"" + object.getTable().getName() + "\"";
	}

	/** The first row of an object that matches, null when none does. */
	public static StringHash First(Host host, String objectName, Condition condition) {
		if (host == null) {
			return null;
		}
		condition.setCount(1);
		Object[] rows = host.search(host.getObject(objectName), condition);
		return rows == null ? null : (StringHash) rows[0];
	}

	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public boolean isAlive() {
		return true;
	}

	public File getPrivateTempDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	public LocaleManager getLocaleManager() {
		return localeManager;
	}

	public void foregroundMessage(String message) {
		if (message != null && !message.isEmpty()) {
			foreground.append(message).append("\n");
		}
	}

	/** The collected messages, "" when none. */
	public String getForegroundMessage(boolean clear) {
		String text = foreground.toString().trim();
		if (clear) {
			foreground.setLength(0);
		}
		return text;
	}

	public void backgroundMessage(int level, String message, int depth) {
		System.err.println("[" + level + "] " + message);
	}
}
