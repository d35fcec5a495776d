/*
 * Handles ExamsLibrary records on top of ObjectOp. It computes the rights mask, validates catalog,
 * name and end time before the base checks, limits searches to the libraries a user may see, runs
 * spreadsheet imports, and trims the read and write choices for libraries without a group.
 * Catalog, owner, group and the user's membership are looked up lazily, from the current object
 * when there is one and otherwise from the parameters. Each is then cached for the life of the
 * instance.
 */
package com.cybefen.exams;

import com.cybefen.group.Group;
import com.cybefen.group.Member;

import java.io.InputStream;

import net.tekinfo.classification.ObjectCatalog;
import net.tekinfo.database.Condition;
import net.tekinfo.object.ObjectOp;
import net.tekinfo.object.ObjectStructure;
import net.tekinfo.object.TObject;
import net.tekinfo.object.Unit;
import net.tekinfo.object.transfer.TransferCount;
import net.tekinfo.object.transfer.TransferInfo;
import net.tekinfo.remoting.Field;
import net.tekinfo.system.Host;
import net.tekinfo.system.MessageListener;
import net.tekinfo.system.User;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

public class ExamsLibraryOp extends ObjectOp {
	private ObjectCatalog catalog;
	private User owner;
	private Group group;
	private Member myMember;
	
	public ExamsLibraryOp(Host host) {
		super(host);
	}
	public ExamsLibraryOp(String tokenCode, String loginIp, MessageListener message) {
		super(tokenCode, loginIp, message);
	}
	public ExamsLibraryOp(String tokenCode, String loginIp, StringHash para, MessageListener message) {
		super(tokenCode, loginIp, para, message);
	}
	
	/**
	 * Every caller gets 1. A normal user also gets 4 when they are an audit-right member of a
	 * normal group, or, when no group applies, when they have the customer service role. Such a
	 * member gets 1 | 4 = 5, while an ordinary member stays at 1.
	 */
	protected int _getRight() {
		int right = 1;
		
		User user = getUser();
		
		if (user == null || !user.isNormalUser(getHost()))
			return right;
		
		Group group = getGroup();
		if (group != null) {
			if (!group.isNormalGroup())
				return right;
			
			Member member = getMyMember();
			if (member == null || !member.isNormalMember() || !member.haveAuditMemberRight())
				return right;
			
			right = right | 4;
		} else if (user.isCustomerServiceRole()) {
			right = right | 4;
		}
		
		return right;
	}

	@Override
	public StringHash getInitInfo() {
		// A new library defaults to the current group when a normal one is known.
		StringHash info = super.getInitInfo();
		
		if (info != null) {
			Group group = getGroup();
			if (group != null) {
				info.put("exams_library_group", group.getId());
			}
		}
		
		return info;
	}

	@Override
	public StringHash checkInfo(StringHash oldInfo, StringHash newInfo, boolean add) {
		// Checks run in the order catalog, name, end time, and each runs only if the previous one
		// passed. Any failure returns null without calling the base checks.
		if (newInfo != null) {
			boolean b = checkCatalog(oldInfo, newInfo, add);
			if (b) {
				b = checkName(oldInfo, newInfo, add);
			}
			if (b) {
				User user = getUser();
				// As a result, auditor-role users may save a library whose end time has already
				// passed.
				if (user != null && user.isNormalUser(getHost()) && user.isAuditorRole()) {
					//重要信息管理员不需要验证
				} else {
					b = checkEnd(oldInfo, newInfo, add);
				}
			}
			if (b) {
				newInfo = super.checkInfo(oldInfo, newInfo, add);
			} else {
				newInfo = null;
			}
		}
		
		return newInfo;
	}
	private boolean checkCatalog(StringHash oldInfo, StringHash newInfo, boolean add) {
		String value = getInfoValue("exams_library_catalog", newInfo, oldInfo);
		// An empty catalog passes; a non-empty code must name an existing catalog of this object
		// type.
		if (value == null || value.isEmpty())
			return true;
		
		TObject tobject = getHost().getObject("ObjectCatalog");
		if (tobject == null) {
			foregroundMessage(getFieldErrorString("ObjectCatalog", getLocaleObjectString("message.error.objectNotFound")));
			return false;
		}
		
		ObjectCatalog catalog = ObjectCatalog.GetCatalog(getHost(), value, getObjectName(), 0L);
		if (catalog == null) {
			foregroundMessage(getLocaleObjectString("message.error.catalogNotFound"));
			
			return false;
		}
		
		return true;
	}
	private boolean checkName(StringHash oldInfo, StringHash newInfo, boolean add) {
		Condition con = new Condition();
		
		// The name is required and must not already be used by another library with the same group
		// id.
		String value = getInfoValue("exams_library_name", newInfo, oldInfo);
		if (value != null && !value.isEmpty()) {
			con.add("exams_library_name", value);
			
			long group = DataUtility.StringToLong(getInfoValue("exams_library_group", newInfo, oldInfo));
			
			con.add("exams_library_group", group);
			
			if (!add) {
				con.add("exams_library_id", getObjectId(), 10);
			}
			
			int counts = getHost().getTotalRecords(getObject(), con);
			if (counts > 0) {
				foregroundMessage(getFieldErrorString("exams_library_name", getLocaleString("message.sameValue.exists")));
				return false;
			} else {
				return true;
			}
		} else {
			foregroundMessage(getFieldErrorString("exams_library_name", getLocaleObjectString("message.error.notNull")));
			return false;
		}
	}
	private boolean checkEnd(StringHash oldInfo, StringHash newInfo, boolean add) {
		// The end time must be strictly after the host's current time in milliseconds, so an end
		// equal to now is rejected.
		long value = DataUtility.StringToLong(getInfoValue("exams_library_end", newInfo, oldInfo));
		
		if (value > getHost().currentTimeMillis()) {
			return true;
		} else {
			foregroundMessage(getFieldErrorString("exams_library_end", getLocaleObjectString("message.error.invalidValue")));
			return false;
		}
	}

	@Override
	public Condition getObjectCondition(TObject tobject, StringHash parameters) {
		// Owner, catalog and the group_id parameter narrow the search when they are present, and
		// the role checks below decide which read levels are visible.
		Condition con = new Condition();
		
		User owner = getOwner();
		if (owner != null) {
			con.add("exams_library_owner", owner.getId());
		}
		
		ObjectCatalog catalog = getCatalog();
		if (catalog != null) {
			con.add("exams_library_catalog", catalog.getCode());
		}
		
		String value = getParameterValue("group_id");
		if (value != null && !value.isEmpty()) {
			con.add("exams_library_group", value);
		}
		
		User user = getUser();
		// Users who are not normal see only anonymously readable libraries, further limited by the
		// end time condition.
		if (user == null || !user.isNormalUser(getHost())) {
			con.add("exams_library_read", ExamsLibrary.READ_ANONYMOUS);
			con.add("exams_library_end", getHost().currentTimeMillis(), 1);
		} else if (user.isCustomerServiceRole() || user.isAuditorRole()) {
			//重要信息管理员可以查看所有记录
		} else {
			// Normal users get one OR expression over read levels: user and anonymous always,
			// member for a normal member of the group, and admin as well for members with the
			// audit right. Everyone in this branch except audit members also gets the end time
			// condition.
			StringBuilder sbSQL = new StringBuilder();
			
			sbSQL.append("exams_library_read").append("=").append(ExamsLibrary.READ_USER);
			sbSQL.append(" OR ");
			sbSQL.append("exams_library_read").append("=").append(ExamsLibrary.READ_ANONYMOUS);
			
			Member member = getMyMember();
			if (member == null || !member.isNormalMember()) {
				con.add("exams_library_end", getHost().currentTimeMillis(), 1);
			} else {
				sbSQL.append(" OR ");
				sbSQL.append("exams_library_read").append("=").append(ExamsLibrary.READ_MEMBER);
				
				if (member.haveAuditMemberRight()) {
					sbSQL.append(" OR ");
					sbSQL.append("exams_library_read").append("=").append(ExamsLibrary.READ_ADMIN);
				} else {
					con.add("exams_library_end", getHost().currentTimeMillis(), 1);
				}
			}
			
			con.addCommand(sbSQL.toString());
		}
		
		return con;
	}
	
	public TransferCount inport(StringHash info, InputStream is) {
		TransferCount count = new TransferCount();
		
		// The caller's parameters reach the import, so group_id decides the group for new
		// libraries and exams_library_id the starting library.
		ExamsLibraryImport imp = new ExamsLibraryImport(getHost(), getObject(), ExamsLibraryImport.TYPE_OVERRIDE);
		boolean ok = imp.initial(is, null, getParameters());
		if (!ok)
			return count;
		
		TransferInfo transferInfo = null;
		while ((transferInfo = imp.next()) != null) {
			StringHash all = new StringHash();
			if (info != null) {
				// Row values are put after the caller's info, so a column value overrides a key of
				// the same name in info.
				all.putAll(info);
			}
			
			StringHash tInfo = transferInfo.getInfo();
			if (tInfo != null) {
				all.putAll(tInfo);
			}
			
			transferInfo.setInfo(all);
			
			// Each row counts once, as a success or a failure; when initial fails both counts stay
			// at zero.
			boolean succ = imp.inport(transferInfo);
			
			if (succ) {
				count.plusSuccessCount();
			} else {
				count.plusFailureCount();
			}
		}
		
		return count;
	}
	
	@Override
	protected Field getField(TObject tobject, StringHash object, Unit unit, boolean get) {
		Field field = super.getField(tobject, object, unit, get);
		
		if (field == null || !get)
			return field;
		
		// Only the read and write access fields are changed, and only on the get path.
		if ("exams_library_read".equals(field.getName())) {
			field = checkReadField(field, object);
		} else if ("exams_library_write".equals(field.getName())) {
			field = checkWriteField(field, object);
		}
		
		return field;
	}

	private Field checkReadField(Field field, StringHash object) {
		String[] choice = field.getSelects();
		String[] choiceValue = field.getShows();
		
		// For a library whose group is 0, the member read level is removed. Entries are set to
		// null in place, so both arrays keep their length and stay aligned.
		if (choice != null && choice.length > 0 && choiceValue != null && choiceValue.length == choice.length) {
			long group = DataUtility.StringToLong(object.get("exams_library_group"));
			for (int index = 0; index < choice.length; index++) {
				if (group == 0L && DataUtility.StringToLong(choice[index]) == ExamsLibrary.READ_MEMBER) {
					choice[index] = null;
					choiceValue[index] = null;
				}
			}
		}
	
		field.setSelects(choice);
		field.setShows(choiceValue);
		
		return field;
	}
	private Field checkWriteField(Field field, StringHash object) {
		String[] choice = field.getSelects();
		String[] choiceValue = field.getShows();
		// Same as checkReadField, but removes the member write level.
		if (choice != null && choice.length > 0 && choiceValue != null && choiceValue.length == choice.length) {
			long group = DataUtility.StringToLong(object.get("exams_library_group"));
			for (int index = 0; index < choice.length; index++) {
				if (group == 0L && DataUtility.StringToLong(choice[index]) == ExamsLibrary.WRITE_MEMBER) {
					choice[index] = null;
					choiceValue[index] = null;
				}
			}
		}
	
		field.setSelects(choice);
		field.setShows(choiceValue);
		
		return field;
	}
	
	public ObjectStructure getStructure(StringHash obInfo) {
		return getExamsLibrary(obInfo);
	}
	public ExamsLibrary getExamsLibrary(StringHash obInfo) {
		if (obInfo != null) {
			return new ExamsLibrary(obInfo);
		} else {
			return null;
		}
	}
	public String getObjectName() {
		return "ExamsLibrary";
	}
	public ObjectCatalog getCatalog() {
		// The catalog is cached once found. A current object's catalog takes precedence; otherwise
		// the catalog_code parameter is used.
		if (catalog != null)
			return catalog;
		
		ExamsLibrary structure = getExamsLibrary(getObjectInfo());
		if (structure != null) {
			catalog = structure.getCatalog(getHost());
		} else {
			String code = getParameterValue("catalog_code");
			if (code != null && !code.isEmpty()) {
				catalog = ObjectCatalog.GetCatalog(getHost(), code, getObjectName(), 0L);
			}
		}
		
		return catalog;
	}
	private User getOwner() {
		if (owner != null)
			return owner;
		
		// Taken from the current object when there is one, otherwise from the user_id parameter,
		// otherwise the logged-in user when isMy holds.
		ExamsLibrary structure = getExamsLibrary(getObjectInfo());
		if (structure != null) {
			owner = structure.getOwner(getHost());
		} else {
			long userid = DataUtility.StringToLong(getParameterValue("user_id"));
			if (userid != 0L) {
				owner = User.GetUser(getHost(), userid);
			} else if (isMy()) {
				owner = getUser();
			}
		}
		
		return owner;
	}
	private Group getGroup() {
		if (group != null)
			return group;
		
		ExamsLibrary structure = getExamsLibrary(getObjectInfo());
		if (structure != null) {
			group = structure.getGroup(getHost());
		} else {
			long groupId = DataUtility.StringToLong(getParameterValue("group_id"));
			if (groupId != 0) {
				group = Group.GetGroup(getHost(), groupId);
			}
		}
		
		// A group that is not normal is treated as no group, and because null is not cached, the
		// lookup repeats on the next call.
		if (group != null && !group.isNormalGroup())
			group = null;
		
		return group;
	}
	private Member getMyMember() {
		if (myMember != null)
			return myMember;
		
		User user = getUser();
		// Only normal users in a normal group get a member, and a membership that is not normal is
		// dropped, so callers only ever see a normal member.
		if (user != null && user.isNormalUser(getHost())) {
			Group group = getGroup();
			if (group != null) {
				myMember = Member.GetMember(getHost(), user.getId(), group.getId());
				if (myMember != null && !myMember.isNormalMember()) {
					myMember = null;
				}
			}
		}
		
		return myMember;
	}
}
