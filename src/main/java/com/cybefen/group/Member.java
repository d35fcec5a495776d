/*
 * Wraps one row of the Member object type. The constructor hands the StringHash to
 * ObjectStructure, setInfo copies member_status and member_type into int fields, and the
 * predicates answer from those fields. GetMember finds a row through the Host by user and group
 * together, so the caller gets the one membership that links them.
 */
package com.cybefen.group;

import net.tekinfo.database.Condition;
import net.tekinfo.object.ObjectStructure;
import net.tekinfo.object.TObject;
import net.tekinfo.system.Host;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

/**
 * Membership of a user in a group, with its status and type (administrator, editor or normal
 * member).
 */
public class Member extends ObjectStructure {
	public static final String OBJECT = "Member";

	public static final String FIELD_ID = "member_id";
	public static final String FIELD_CODE = "member_code";
	public static final String FIELD_NAME = "member_name";
	public static final String FIELD_USER = "member_user";
	public static final String FIELD_GROUP = "member_group";
	public static final String FIELD_STATUS = "member_status";
	/**
	 * Values of member_status.
	 */
	public static final int STATUS_STOP = -1;
	public static final int STATUS_APPLY = 1;
	public static final int STATUS_NORMAL = 2;
	public static final String FIELD_TYPE = "member_type";
	/**
	 * Values of member_type.
	 */
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_ADMIN = 1;
	public static final int TYPE_EDITOR = 2;

	private int status;
	private int type;

	public Member(StringHash info) {
		super(info);
	}

	/**
	 * Parses status and type only after the base class has taken the hash; on a null hash both
	 * fields keep what they held.
	 */
	public void setInfo(StringHash info) {
		super.setInfo(info);
		if (info == null) {
			return;
		}
		setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
		setType(DataUtility.StringToInt(info.get(FIELD_TYPE)));
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public boolean isNormalMember() {
		if (getStatus() == STATUS_NORMAL) {
			return true;
		}
		return false;
	}

	/**
	 * Looks at the type alone, so a stopped member of type 1 still counts as an administrator,
	 * just as isNormalMember looks only at the status.
	 */
	public boolean isAdminMember() {
		if (getType() == TYPE_ADMIN) {
			return true;
		}
		return false;
	}

	/**
	 * Administrators and editors have the audit right.
	 */
	public boolean haveAuditMemberRight() {
		// Type 1 or 2 gives true and type 0 gives false, whatever the status.
		if (getType() == TYPE_ADMIN || getType() == TYPE_EDITOR) {
			return true;
		}
		return false;
	}

	public String getObjectName() {
		return OBJECT;
	}

	/**
	 * The membership of the user in the group, null when there is none.
	 */
	public static Member GetMember(Host host, long userId, long groupId) {
		// Zero ids return null at once, without a search.
		if (host == null || userId == 0 || groupId == 0) {
			return null;
		}
		Member member = null;
		TObject object = host.getObject(OBJECT);
		if (object != null) {
			Condition condition = new Condition();
			condition.add(FIELD_USER, userId);
			condition.add(FIELD_GROUP, groupId);
			// Only one row is asked for, and the first one returned is used.
			condition.setCount(1);
			Object[] infos = host.search(object, condition);
			if (infos != null && infos.length > 0 && infos[0] != null) {
				member = new Member((StringHash) infos[0]);
			}
		}
		return member;
	}
}
