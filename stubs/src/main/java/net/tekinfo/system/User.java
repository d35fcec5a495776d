/* Stand-in for the net.tekinfo framework, which is not available: a User row (user_status 1 is normal; user_role bit 1 customer service, bit 2 auditor). */
package net.tekinfo.system;

import net.tekinfo.database.Condition;
import net.tekinfo.object.ObjectStructure;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

public class User extends ObjectStructure {
	public static final int STATUS_NORMAL = 1;
	public static final int ROLE_CUSTOMER_SERVICE = 1;
	public static final int ROLE_AUDITOR = 2;

	public User(StringHash info) {
		super(info);
	}

	public String getObjectName() {
		return "User";
	}

	public boolean isNormalUser(Host host) {
		return DataUtility.StringToInt(getInfo().get("user_status")) == STATUS_NORMAL;
	}

	public boolean isCustomerServiceRole() {
		return (DataUtility.StringToInt(getInfo().get("user_role")) & ROLE_CUSTOMER_SERVICE) != 0;
	}

	public boolean isAuditorRole() {
		return (DataUtility.StringToInt(getInfo().get("user_role")) & ROLE_AUDITOR) != 0;
	}

	public static User GetUser(Host host, long id) {
		StringHash info = host == null || id == 0 ? null : host.getInfo(host.getObject("User"), id);
		return info == null ? null : new User(info);
	}

	/** The user of a client with that token. */
	public static User GetUser(Host host, long clientId, String token) {
		Condition condition = new Condition();
		condition.add("user_client", clientId);
		condition.add("user_token", token);
		StringHash info = Host.First(host, "User", condition);
		return info == null ? null : new User(info);
	}
}
