/* Stand-in for the net.tekinfo framework, which is not available: an ObjectCatalog row. */
package net.tekinfo.classification;

import net.tekinfo.database.Condition;
import net.tekinfo.system.Host;
import net.tekinfo.util.StringHash;

public class ObjectCatalog {
	private final StringHash info;

	public ObjectCatalog(StringHash info) {
		this.info = info;
	}

	public String getCode() {
		return info.get("catalog_code");
	}

	/** The catalog with that code for that object and owner. */
	public static ObjectCatalog GetCatalog(Host host, String code, String objectName, long owner) {
		if (code == null || code.isEmpty()) {
			return null;
		}
		Condition condition = new Condition();
		condition.add("catalog_code", code);
		condition.add("catalog_object", objectName);
		condition.add("catalog_owner", owner);
		StringHash info = Host.First(host, "ObjectCatalog", condition);
		return info == null ? null : new ObjectCatalog(info);
	}
}
