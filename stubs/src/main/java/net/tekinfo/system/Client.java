/* Stand-in for the net.tekinfo framework, which is not available: a Client row (client_status 1 is normal). */
package net.tekinfo.system;

import net.tekinfo.database.Condition;
import net.tekinfo.object.ObjectStructure;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

public class Client extends ObjectStructure {
	public static final int STATUS_NORMAL = 1;

	public Client(StringHash info) {
		super(info);
	}

	public String getObjectName() {
		return "Client";
	}

	public boolean isNormalClient() {
		return DataUtility.StringToInt(getInfo().get("client_status")) == STATUS_NORMAL;
	}

	/** The client of that type with that token. */
	public static Client GetClient(Host host, int type, String token) {
		if (token == null || token.isEmpty()) {
			return null;
		}
		Condition condition = new Condition();
		condition.add("client_type", type);
		condition.add("client_token", token);
		StringHash info = Host.First(host, "Client", condition);
		return info == null ? null : new Client(info);
	}
}
