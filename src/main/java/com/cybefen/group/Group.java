package com.cybefen.group;

import net.tekinfo.database.Condition;
import net.tekinfo.object.ObjectStructure;
import net.tekinfo.object.TObject;
import net.tekinfo.system.Host;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

/**
 * Group of users; libraries and tests may belong to one.
 */
public class Group extends ObjectStructure {
	public static final String OBJECT = "Group";

	public static final String FIELD_ID = "group_id";
	public static final String FIELD_CODE = "group_code";
	public static final String FIELD_NAME = "group_name";
	public static final String FIELD_STATUS = "group_status";
	/**
	 * Values of group_status.
	 */
	public static final int STATUS_STOP = -1;
	public static final int STATUS_APPLY = 1;
	public static final int STATUS_NORMAL = 2;

	private int status;

	public Group(StringHash info) {
		super(info);
	}

	public void setInfo(StringHash info) {
		super.setInfo(info);
		if (info == null) {
			return;
		}
		setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public boolean isNormalGroup() {
		if (getStatus() == STATUS_NORMAL) {
			return true;
		}
		return false;
	}

	public String getObjectName() {
		return OBJECT;
	}

	/**
	 * Returns null when host is null, groupId is 0, the object type is unknown or no record exists.
	 */
	public static Group GetGroup(Host host, long groupId) {
		if (host == null || groupId == 0) {
			return null;
		}
		Group group = null;
		TObject object = host.getObject(OBJECT);
		if (object != null) {
			StringHash info = host.getInfo(object, groupId);
			if (info != null) {
				group = new Group(info);
			}
		}
		return group;
	}

	/**
	 * The groups that match the condition, null when none does.
	 */
	public static Group[] GetGroups(Host host, Condition condition) {
		if (host == null) {
			return null;
		}
		Object[] infos = host.search(host.getObject(OBJECT), condition);
		if (infos == null) {
			return null;
		}
		Group[] groups = new Group[infos.length];
		for (int i = 0; i < infos.length; i++) {
			groups[i] = new Group((StringHash) infos[i]);
		}
		return groups;
	}
}
