/*
 * Keeps one SQLite connection to the database file the Host uses, opened on the first reset and
 * kept for the whole run. Each test calls reset, seeds rows with insert or its user, group and
 * member shorthands, then drives an Rm through call or add and reads back with count, column and
 * field. Values always go through prepare as bound parameters, while table and column names are
 * joined into the SQL text.
 */
package com.cybefen;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.tekinfo.remoting.Field;
import net.tekinfo.remoting.ObjectRm;
import net.tekinfo.remoting.Result;
import net.tekinfo.system.Host;
import net.tekinfo.util.StringHash;

/**
 * Test helper: the rows the host's other programs keep, written with SQL, and calls through an Rm
 * as the host makes them.
 */
public final class Fixture {
	/**
	 * One day in milliseconds, 86,400,000, with the L keeping the product in long.
	 */
	public static final long DAY = 24L * 3600 * 1000;
	private static Connection db;

	private Fixture() {
	}

	/** Empties every table of the test database. */
	public static void reset() throws SQLException {
		new Host("", "").getObject("User");
		if (db == null) {
			db = DriverManager.getConnection("jdbc:sqlite:" + System.getProperty(Host.DATABASE_PROPERTY));
			// Makes SQLite wait up to five seconds on a locked file instead of failing at once.
			db.createStatement().execute("PRAGMA busy_timeout = 5000");
		}
		// Names are collected first and rows deleted afterwards, so no delete runs while the
		// sqlite_master result set is open; tables stay and only their rows go.
		List<String> tables = new ArrayList<String>();
		try (Statement statement = db.createStatement();
				ResultSet rs = statement.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'")) {
			while (rs.next()) {
				tables.add(rs.getString(1));
			}
		}
		for (String table : tables) {
			// Quoted because names such as Group are SQL keywords.
			db.createStatement().execute("DELETE FROM \"" + table + "\"");
		}
	}

	/** Inserts a row from name, value pairs and gives its id. */
	public static long insert(String table, Object... nameValues) throws SQLException {
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		// Even indexes are column names and odd ones their values, so pairs must be complete:
		// insert("Group", "group_name", "Class", "group_status", 2) runs INSERT INTO "Group"
		// (group_name, group_status) VALUES (?, ?) with Class and 2.
		for (int i = 0; i < nameValues.length; i += 2) {
			names.append(i > 0 ? ", " : "").append(nameValues[i]);
			marks.append(i > 0 ? ", " : "").append('?');
		}
		Object[] values = new Object[nameValues.length / 2];
		for (int i = 1; i < nameValues.length; i += 2) {
			values[i / 2] = nameValues[i];
		}
		execute("INSERT INTO \"" + table + "\" (" + names + ") VALUES (" + marks + ")", values);
		// last_insert_rowid is per connection, so it gives the rowid of the row just inserted,
		// which the tests use as its id.
		return count("SELECT last_insert_rowid()");
	}

	/** A normal user with that token and role bits. */
	public static long user(String token, int role) throws SQLException {
		return insert("User", "user_name", token, "user_status", 1, "user_role", role, "user_token", token);
	}

	/** A normal group. */
	public static long group(String name) throws SQLException {
		return insert("Group", "group_name", name, "group_status", 2);
	}

	/** A normal member of the group with that type (0 normal, 1 administrator, 2 editor). */
	public static long member(long user, long group, int type) throws SQLException {
		return insert("Member", "member_user", user, "member_group", group, "member_status", 2, "member_type", type);
	}

	private static PreparedStatement prepare(String sql, Object... values) throws SQLException {
		PreparedStatement statement = db.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			statement.setObject(i + 1, values[i]);
		}
		return statement;
	}

	public static void execute(String sql, Object... values) throws SQLException {
		try (PreparedStatement statement = prepare(sql, values)) {
			statement.executeUpdate();
		}
	}

	public static long count(String sql, Object... values) throws SQLException {
		try (PreparedStatement statement = prepare(sql, values); ResultSet rs = statement.executeQuery()) {
			// Reads the first column of the first row as a long, or 0 when there is no row, so it
			// also fetches single stored values.
			return rs.next() ? rs.getLong(1) : 0;
		}
	}

	public static StringHash params(String... nameValues) {
		StringHash parameters = new StringHash();
		for (String nameValue : nameValues) {
			// Splits at the first '=', so exams_test_level=high=90;middle=60;low=30 gives name
			// exams_test_level and value high=90;middle=60;low=30; an entry without '=' throws.
			int index = nameValue.indexOf('=');
			parameters.put(nameValue.substring(0, index), nameValue.substring(index + 1));
		}
		return parameters;
	}

	public static Result call(ObjectRm rm, String command, String token, String... nameValues) {
		return rm.execute(token, "127.0.0.1", params(nameValues), command);
	}

	/** The new id of a successful add. */
	public static long add(ObjectRm rm, String token, String... nameValues) {
		Result result = call(rm, "add", token, nameValues);
		if (result.getCode() != 0) {
			throw new AssertionError("add refused: " + result.getCode() + " " + result.getText());
		}
		return (Long) result.getValue();
	}

	/** The values of one field over the rows of a list. */
	public static List<String> column(Result list, String name) {
		List<String> values = new ArrayList<String>();
		for (Field[] row : (Field[][]) list.getValue()) {
			// A row without that field gives null, which lets tests check that a column is hidden.
			values.add(field(row, name) == null ? null : field(row, name).getValue());
		}
		return values;
	}

	public static Field field(Field[] fields, String name) {
		for (Field field : fields) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}
}
