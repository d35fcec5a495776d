/* Stand-in for the net.tekinfo framework, which is not available: a WHERE clause with its values. */
package net.tekinfo.database;

import java.util.ArrayList;
import java.util.List;

public class Condition {
	private List<String> clauses = new ArrayList<String>();
	private List<Object> values = new ArrayList<Object>();
	private String select;
	private int count;
	private int skip;
	private String order;
	private boolean desc;

	public void add(String field, String value) {
		clauses.add(field + " = ?");
		values.add(value);
	}

	public void add(String field, long value) {
		add(field, value, 0);
	}

	/** op 1 is "greater than", 10 is "not equal"; any other is "equal". */
	public void add(String field, long value, int op) {
		clauses.add(field + (op == 1 ? " > ?" : op == 10 ? " <> ?" : " = ?"));
		values.add(value);
	}

	public void addNull(String field) {
		clauses.add(field + " IS NULL");
	}

	public void addCommand(String sql) {
		clauses.add("(" + sql + ")");
	}

	public void setSelect(String select) {
		this.select = select;
	}

	public String getSelect() {
		return select;
	}

	/** 0 means all rows. */
	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public void setSkip(int skip) {
		this.skip = skip;
	}

	public int getSkip() {
		return skip;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getOrder() {
		return order;
	}

	public void setDesc(boolean desc) {
		this.desc = desc;
	}

	public boolean isDesc() {
		return desc;
	}

	public Condition getCopy() {
		Condition copy = new Condition();
		copy.clauses.addAll(clauses);
		copy.values.addAll(values);
		copy.select = select;
		copy.count = count;
		copy.skip = skip;
		copy.order = order;
		copy.desc = desc;
		return copy;
	}

	/** The clauses joined by AND, or "" when there are none. */
	public String getWhere() {
		return clauses.isEmpty() ? "" : " WHERE " + String.join(" AND ", clauses);
	}

	public List<Object> getValues() {
		return values;
	}
}
