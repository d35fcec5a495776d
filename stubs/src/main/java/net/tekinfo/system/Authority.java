/* Stand-in for the net.tekinfo framework, which is not available: an Authority row (authority_status 1 is accepted). */
package net.tekinfo.system;

import net.tekinfo.database.Condition;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

public class Authority {
	public static final int STATUS_ACCESS = 1;

	private final StringHash info;

	public Authority(StringHash info) {
		this.info = info;
	}

	public boolean isAccessAuthority() {
		return DataUtility.StringToInt(info.get("authority_status")) == STATUS_ACCESS;
	}

	/** The user's identity authority of that type. */
	public static Authority getIdentityAuthority(Host host, int type, User user) {
		if (user == null) {
			return null;
		}
		Condition condition = new Condition();
		condition.add("authority_user", user.getId());
		condition.add("authority_type", type);
		StringHash info = Host.First(host, "Authority", condition);
		return info == null ? null : new Authority(info);
	}
}
