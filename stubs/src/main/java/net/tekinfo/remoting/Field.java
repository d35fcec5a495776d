/* Stand-in for the net.tekinfo framework, which is not available: one property of a record as a call returns it. */
package net.tekinfo.remoting;

public class Field {
	private final String name;
	private final String value;
	private String show;
	private String[] selects;
	private String[] shows;

	public Field(String name, String value) {
		this.name = name;
		this.value = value;
		this.show = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setShow(String show) {
		this.show = show;
	}

	public String getShow() {
		return show;
	}

	/** The values an enum property may take. */
	public void setSelects(String[] selects) {
		this.selects = selects;
	}

	public String[] getSelects() {
		return selects;
	}

	/** The display texts of the selects. */
	public void setShows(String[] shows) {
		this.shows = shows;
	}

	public String[] getShows() {
		return shows;
	}
}
