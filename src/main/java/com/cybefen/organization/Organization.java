package com.cybefen.organization;

import net.tekinfo.object.ObjectStructure;
import net.tekinfo.object.TObject;
import net.tekinfo.system.Host;
import net.tekinfo.util.StringHash;

/**
 * Organization an evaluation may belong to.
 */
public class Organization extends ObjectStructure {
	public static final String OBJECT = "Organization";

	public static final String FIELD_ID = "organization_id";
	public static final String FIELD_CODE = "organization_code";
	public static final String FIELD_NAME = "organization_name";

	public Organization(StringHash info) {
		super(info);
	}

	public String getObjectName() {
		return OBJECT;
	}

	/**
	 * Returns null when host is null, organizationId is 0, the object type is unknown or no record
	 * exists.
	 */
	public static Organization GetOrganization(Host host, long organizationId) {
		if (host == null || organizationId == 0) {
			return null;
		}
		Organization organization = null;
		TObject object = host.getObject(OBJECT);
		if (object != null) {
			StringHash info = host.getInfo(object, organizationId);
			if (info != null) {
				organization = new Organization(info);
			}
		}
		return organization;
	}
}
