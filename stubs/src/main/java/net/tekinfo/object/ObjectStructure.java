/* Stand-in for the net.tekinfo framework, which is not available: a record of an object and its base fields. */
package net.tekinfo.object;

import net.tekinfo.system.Host;
import net.tekinfo.system.User;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

public abstract class ObjectStructure {
	private StringHash info = new StringHash();
	private long id;
	private String code;
	private String name;

	public ObjectStructure() {
	}

	public ObjectStructure(StringHash info) {
		setInfo(info);
	}

	public abstract String getObjectName();

	/** The prefix of the base fields: the object name in snake case (ExamsLibrary gives exams_library). */
	protected String getFieldPrefix() {
		return getObjectName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
	}

	public void setInfo(StringHash info) {
		if (info == null) {
			return;
		}
		this.info = new StringHash();
		this.info.putAll(info);
		String prefix = getFieldPrefix();
		id = DataUtility.StringToLong(info.get(prefix + "_id"));
		code = info.get(prefix + "_code");
		name = info.get(prefix + "_name");
	}

	/** A copy of the info with the base fields written back. */
	public StringHash getInfo() {
		StringHash copy = new StringHash();
		copy.putAll(info);
		String prefix = getFieldPrefix();
		copy.put(prefix + "_id", id);
		copy.put(prefix + "_code", code);
		copy.put(prefix + "_name", name);
		return copy;
	}

	public long getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	protected int _getRight(Host host, User user) {
		return 0;
	}

	public int getRight(Host host) {
		return _getRight(host, host.getUser());
	}
}
