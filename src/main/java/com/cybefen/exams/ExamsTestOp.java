/*
 * Handles exam test records on top of ObjectOp. On save, checkInfo validates the submitted values
 * before the base class runs, and addHostInfo then writes the per-library question-type settings
 * into a separate ObjectOption row, undoing the whole add if that write fails. For listing,
 * getObjectCondition builds the search filter from owner, catalog, group, a special client and
 * read/exam right SQL fragments. For display, getFields merges the stored option values and the
 * current user's join status into each record before the base class builds fields. Catalog, owner,
 * group, member, authority and item units are looked up lazily and cached on the instance, so
 * several methods share the first result.
 */
package com.cybefen.exams;

import com.cybefen.group.Group;
import com.cybefen.group.Member;

import java.util.ArrayList;

import net.tekinfo.classification.ObjectCatalog;
import net.tekinfo.database.Condition;
import net.tekinfo.object.ObjectOp;
import net.tekinfo.object.ObjectOption;
import net.tekinfo.object.ObjectStructure;
import net.tekinfo.object.TObject;
import net.tekinfo.object.Unit;
import net.tekinfo.remoting.Field;
import net.tekinfo.system.Authority;
import net.tekinfo.system.Client;
import net.tekinfo.system.Host;
import net.tekinfo.system.MessageListener;
import net.tekinfo.system.User;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.OpUtility;
import net.tekinfo.util.StringHash;

/**
 * The lazy caches declared near the bottom are filled on first successful lookup and not reset
 * anywhere in this class, so an instance answers with whatever it resolved first.
 */
public class ExamsTestOp extends ObjectOp {

	/**
	 * Request parameter read by _getRight: the value 4 grants the create bit to any normal member
	 * of the resolved group, while 2 grants it only to admin members.
	 */
	public static final String PARA_CREATE_RIGHT = "create_right";
	
	public static final String LEVEL_HIGH = "high";
	public static final String LEVEL_MIDDLE = "middle";
	public static final String LEVEL_LOW = "low";
	
	public static final String FIELD_JOIN_STATUS = "join_status";
	/**
	 * Bit flags combined by getJoinStatus and written to the join_status field; UNAUTH sits far
	 * above the others so it can be OR-ed onto EXAMED, e.g. 8 | 256 = 264.
	 */
	public static final int JOIN_STATUS_EXAM =1;			//可考试
	public static final int JOIN_STATUS_EXAMING =1<<1;		//正在考试
	public static final int JOIN_STATUS_REEXAM =1<<2;		//可重考
	public static final int JOIN_STATUS_EXAMED =1<<3;		// 考试结束
	public static final int JOIN_STATUS_UNAUTH =1<<8;		//无认证
	
	/**
	 * Separates per-library entries: option_library holds ids like "3|7" and each option_type_*
	 * field holds one "count,score" pair per library in the same order, like "10,2|5,2".
	 */
	public static final String LIBRARY_DELIM = "|";
	/**
	 * Separates key=value pairs, both in the stored option value built by setOption and in the
	 * level string parsed by checkLevel.
	 */
	public static final String OPTION_DELIM = ";";

	public ExamsTestOp(Host host) {
		super(host);
	}

	public ExamsTestOp(String userToken, String remoteHost, MessageListener messageListener) {
		super(userToken, remoteHost, messageListener);
	}

	public ExamsTestOp(String userToken, String remoteHost, StringHash initInfo,
	        MessageListener messageListener) {
		super(userToken, remoteHost, initInfo, messageListener);
	}

	/**
	 * Starts from the base right 1 and adds bit 4 only when the user, the resolved group and the
	 * user's member record are all normal; for example create_right=2 with a non-admin member
	 * still returns 1.
	 */
	protected int _getRight() {
		int right = 1;

		User user = getUser();
		if (user != null && user.isNormalUser(getHost())) {
			int create = DataUtility.StringToInt(getParameterValue(PARA_CREATE_RIGHT));
			Group group = getGroup();
			if (group != null && group.isNormalGroup()) {
				Member member = getMyMember();
				if (member != null && member.isNormalMember()) {
					if (create == 4) {
						right |= 4;
					}
					else if (create == 2 && member.isAdminMember()) {
						right |= 4;
					}
				}
			}
		}

		return right;
	}
	
	@Override
	public StringHash getInitInfo() {
		StringHash initInfo = super.getInitInfo();
		if (initInfo != null) {
			Group group = getGroup();
			if (group != null) {
				initInfo.put("exams_test_group", group.getId());
			}
		}
	    return initInfo;
	}

	@Override
	public StringHash checkInfo(StringHash fromInfo, StringHash checkInfo, boolean isAdd) {
		if (checkInfo != null) {
			boolean flag = checkCatalog(fromInfo, checkInfo, isAdd);
			if (flag) {
				flag = checkTime(fromInfo, checkInfo);
				if (flag) {
					// Option and score checks apply only to the published status, so a test saved
					// in another status may carry incomplete option fields, but checkLevel still
					// runs for every status.
					int status = DataUtility.StringToInt(getInfoValue("exams_test_status", checkInfo, fromInfo));
					if (status == ExamsTest.STATUS_PUBLISH) {
						flag = checkOption(fromInfo, checkInfo) && checkScore(fromInfo, checkInfo);
					}
					if (flag) {
						flag = checkLevel(fromInfo, checkInfo);
					}
				}
			}
			
			if (flag) {
				checkInfo = super.checkInfo(fromInfo, checkInfo, isAdd);
			}
			else {
				checkInfo = null;
			}
		}
		return checkInfo;
	}

	/**
	 * Reads the option fields only from checkInfo, so they must be in the submitted values. Every
	 * library id must resolve to a library whose end time has not passed, then each of the four
	 * type fields must hold exactly one numeric "count,score" pair per library. With
	 * option_library "3|7", option_type_single "10,2|5,2" passes, while "10,2" fails because it
	 * has one entry for two libraries.
	 */
	private boolean checkOption(StringHash fromInfo, StringHash checkInfo) {
		String library = checkInfo.get("option_library");
		String[] list = DataUtility.StringToArray(library, LIBRARY_DELIM);
		if (list != null && list.length > 0) {
			long now = getHost().currentTimeMillis();
			int length = list.length;
			ExamsLibrary[] libs = new ExamsLibrary[length];
			for (int i = 0; i < length; i++) {
				long id = DataUtility.StringToLong(list[i]);
				libs[i] = ExamsLibrary.GetExamsLibrary(getHost(), id);
				if (libs[i] == null) {
					StringBuilder error = new StringBuilder();
					error.append(getLocaleObjectString("message.error.library"));
					error.append("[").append(id).append("]");
					foregroundMessage(error.toString());
					return false;
				}
				// The library end is compared with the host's currentTimeMillis, so a library
				// whose end lies before now stops the check with that library's name in the
				// message.
				if (libs[i].getEnd() < now) {
					StringBuilder error = new StringBuilder();
					error.append(getLocaleObjectString("message.error.libraryIsStop"));
					error.append("[").append(libs[i].getName()).append("]");
					foregroundMessage(error.toString());
					return false;
				}
			}
			
			String single = checkInfo.get("option_type_single");
			list = DataUtility.StringToArray(single, LIBRARY_DELIM);
			// A wrong number of entries fails with the plain message, without a library name,
			// because there is no single library to blame.
			if (list != null && list.length == libs.length) {
				String[] countScore;
				for (int i = 0; i < length; i++) {
					countScore = DataUtility.StringToArray(list[i], ",");
					if (countScore == null || countScore.length < 2
							|| !DataUtility.IsNumber(countScore[0]) || !DataUtility.IsNumber(countScore[1])) {
						StringBuilder error = new StringBuilder();
						error.append(getLocaleObjectString("message.error.single"));
						error.append("[").append(libs[i].getName()).append("]");
						foregroundMessage(error.toString());
						return false;
					}
				}
			}
			else {
				foregroundMessage(getLocaleObjectString("message.error.single"));
				return false;
			}
			
			String multiple = checkInfo.get("option_type_multiple");
			list = DataUtility.StringToArray(multiple, LIBRARY_DELIM);
			if (list != null && list.length == libs.length) {
				String[] countScore;
				for (int i = 0; i < length; i++) {
					countScore = DataUtility.StringToArray(list[i], ",");
					if (countScore == null || countScore.length < 2
							|| !DataUtility.IsNumber(countScore[0]) || !DataUtility.IsNumber(countScore[1])) {
						StringBuilder error = new StringBuilder();
						error.append(getLocaleObjectString("message.error.multiple"));
						error.append("[").append(libs[i].getName()).append("]");
						foregroundMessage(error.toString());
						return false;
					}
				}
			}
			else {
				foregroundMessage(getLocaleObjectString("message.error.multiple"));
				return false;
			}
			
			String fillblanks = checkInfo.get("option_type_fillblanks");
			list = DataUtility.StringToArray(fillblanks, LIBRARY_DELIM);
			if (list != null && list.length == libs.length) {
				String[] countScore;
				for (int i = 0; i < length; i++) {
					countScore = DataUtility.StringToArray(list[i], ",");
					if (countScore == null || countScore.length < 2
							|| !DataUtility.IsNumber(countScore[0]) || !DataUtility.IsNumber(countScore[1])) {
						StringBuilder error = new StringBuilder();
						error.append(getLocaleObjectString("message.error.fillblank"));
						error.append("[").append(libs[i].getName()).append("]");
						foregroundMessage(error.toString());
						return false;
					}
				}
			}
			else {
				foregroundMessage(getLocaleObjectString("message.error.fillblank"));
				return false;
			}
			
			String composition = checkInfo.get("option_type_composition");
			list = DataUtility.StringToArray(composition, LIBRARY_DELIM);
			if (list != null && list.length == libs.length) {
				String[] countScore;
				for (int i = 0; i < length; i++) {
					countScore = DataUtility.StringToArray(list[i], ",");
					if (countScore == null || countScore.length < 2
							|| !DataUtility.IsNumber(countScore[0]) || !DataUtility.IsNumber(countScore[1])) {
						StringBuilder error = new StringBuilder();
						error.append(getLocaleObjectString("message.error.composition"));
						error.append("[").append(libs[i].getName()).append("]");
						foregroundMessage(error.toString());
						return false;
					}
				}
			}
			else {
				foregroundMessage(getLocaleObjectString("message.error.composition"));
				return false;
			}
		}
		else {
			foregroundMessage(getLocaleObjectString("message.error.library"));
			return false;
		}
		
		return true;
	}

	/**
	 * Subtracts count*score for every entry of all four type fields, then the stored topic score
	 * sum for this test, and fails if the budget goes negative. Example with score 100 and two
	 * libraries: single "10,2|5,2" uses 30, multiple "5,4|0,0" uses 20, fillblanks "0,0|0,0" uses
	 * 0, composition "1,20|0,0" uses 20, which leaves 30; topics summing to 25 leave 5 and pass,
	 * topics summing to 40 leave -10 and fail.
	 */
	private boolean checkScore(StringHash fromInfo, StringHash checkInfo) {
		int testScore = DataUtility.StringToInt(getInfoValue("exams_test_score", checkInfo, fromInfo));
		if (testScore <= 0) {
			foregroundMessage(getLocaleObjectString("message.error.score"));
			return false;
		}
		
		// 去掉option的总分
		String[] list;
		String single = checkInfo.get("option_type_single");
		list = DataUtility.StringToArray(single, LIBRARY_DELIM);
		if (list != null) {
			String[] countScore;
			for (int i = 0; i < list.length; i++) {
				countScore = DataUtility.StringToArray(list[i], ",");
				// Malformed entries are skipped here because checkOption has already rejected them
				// earlier in checkInfo.
				if (countScore != null && countScore.length >= 2) {
					testScore -= DataUtility.StringToInt(countScore[0])*DataUtility.StringToInt(countScore[1]);
				}
			}
		}
		String multiple = checkInfo.get("option_type_multiple");
		list = DataUtility.StringToArray(multiple, LIBRARY_DELIM);
		if (list != null) {
			String[] countScore;
			for (int i = 0; i < list.length; i++) {
				countScore = DataUtility.StringToArray(list[i], ",");
				if (countScore != null && countScore.length >= 2) {
					testScore -= DataUtility.StringToInt(countScore[0])*DataUtility.StringToInt(countScore[1]);
				}
			}
		}
		String fillblanks = checkInfo.get("option_type_fillblanks");
		list = DataUtility.StringToArray(fillblanks, LIBRARY_DELIM);
		if (list != null) {
			String[] countScore;
			for (int i = 0; i < list.length; i++) {
				countScore = DataUtility.StringToArray(list[i], ",");
				if (countScore != null && countScore.length >= 2) {
					testScore -= DataUtility.StringToInt(countScore[0])*DataUtility.StringToInt(countScore[1]);
				}
			}
		}
		String composition = checkInfo.get("option_type_composition");
		list = DataUtility.StringToArray(composition, LIBRARY_DELIM);
		if (list != null) {
			String[] countScore;
			for (int i = 0; i < list.length; i++) {
				countScore = DataUtility.StringToArray(list[i], ",");
				if (countScore != null && countScore.length >= 2) {
					testScore -= DataUtility.StringToInt(countScore[0])*DataUtility.StringToInt(countScore[1]);
				}
			}
		}
		
		if (testScore < 0) {
			foregroundMessage(getLocaleObjectString("message.error.scoreLessThanTotal"));
			return false;
		}
		
		// 去掉topic的总分
		long testId = DataUtility.StringToLong(getInfoValue("exams_test_id", checkInfo, fromInfo));
		// A test id that parses to 0 fails the check without showing any message.
		if (testId == 0) {
			return false;
		}
		TObject tobject = getHost().getObject("ExamsTopic");
		if (tobject == null) {
			foregroundMessage(getFieldErrorString("ExamsTopic", getLocaleObjectString("message.error.objectNotFound")));
			return false;
		}
		Condition condition = new Condition();
		condition.add("exams_topic_test", testId);
		// Aliases the SUM back to the column name so the single result row can be read under
		// exams_topic_score.
		condition.setSelect(new StringBuilder().append("SUM(").append("exams_topic_score").append(") ").append("exams_topic_score").toString());
		Object[] tests = getHost().search(tobject, condition);
		// When the search returns no row, the topic deduction is skipped and only the option
		// budget counts.
		if (tests != null && tests.length > 0 && tests[0] != null) {
			testScore -= DataUtility.StringToInt(((StringHash) tests[0]).get("exams_topic_score"));
			if (testScore < 0) {
				foregroundMessage(getLocaleObjectString("message.error.scoreLessThanTotal"));
				return false;
			}
		}
		
		return true;
	}

	private boolean checkCatalog(StringHash fromInfo, StringHash checkInfo, boolean isAdd) {
		// A blank catalog passes. Otherwise the catalog must exist for this object name with owner
		// 0, and the ObjectCatalog object must also be registered on the host.
		String catalogCode = getInfoValue("exams_test_catalog", checkInfo, fromInfo);
		if (catalogCode == null || catalogCode.isEmpty()) {
			// 如果考试无分类，则不检查
			return true;
		}
		
		TObject tobject = getHost().getObject("ObjectCatalog");
		if (tobject == null) {
			foregroundMessage(getFieldErrorString("ObjectCatalog", getLocaleObjectString("message.error.objectNotFound")));
			return false;
		}
		
		ObjectCatalog catalog = ObjectCatalog.GetCatalog(getHost(), catalogCode, getObjectName(), 0L);
		if (catalog != null) {
			return true;
		}
		else {
			foregroundMessage(getLocaleObjectString("message.error.catalogNotFound"));
			return false;
		}
	}
	
	private boolean checkTime(StringHash fromInfo, StringHash checkInfo) {
		// Reads the request parameters rather than checkInfo or fromInfo, and compares only when
		// both times are positive; equal start and end pass.
		long start = DataUtility.StringToLong(getParameterValue("exams_test_start"));
		long end = DataUtility.StringToLong(getParameterValue("exams_test_end"));
		if (start > 0 && end > 0) {
			if (start > end) {
				foregroundMessage(getLocaleObjectString("message.error.time"));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The level string looks like "low=60;middle=75;high=90". Low must be between 1 and the test
	 * score. Middle and high are optional, with 0 meaning unset, but when set each must be above
	 * low and at most the score. When both are set, middle must be below high. With score 100,
	 * "low=60;high=60" fails the high check and "low=60;middle=90;high=80" fails the last check.
	 */
	private boolean checkLevel(StringHash fromInfo, StringHash checkInfo) {
		String levelValue = getInfoValue("exams_test_level", checkInfo, fromInfo);
		StringHash levels = DataUtility.StringToInfo(levelValue, OPTION_DELIM);
		if (levels == null) {
			foregroundMessage(getLocaleObjectString("message.error.levelIsNull"));
			return false;
		}
		
		int score = DataUtility.StringToInt(getInfoValue("exams_test_score", checkInfo, fromInfo));
		
		// 各标准分
		int high = DataUtility.StringToInt(levels.get(LEVEL_HIGH));
		int middle = DataUtility.StringToInt(levels.get(LEVEL_MIDDLE));
		int low = DataUtility.StringToInt(levels.get(LEVEL_LOW));
		
		if (low <= 0 || low > score) {
			foregroundMessage(getLocaleObjectString("message.error.LowScoreNotRight"));
			return false;
		}
		
		if (middle != 0 && (middle <= low || middle > score)) {
			foregroundMessage(getLocaleObjectString("message.error.MiddleScoreNotRight"));
			return false;
		}
		
		if (high != 0 && (high <= low || high > score)) {
			foregroundMessage(getLocaleObjectString("message.error.HighScoreNotRight"));
			return false;
		}
		
		if (high > 0 && middle > 0 && middle >= high) {
			foregroundMessage(getLocaleObjectString("message.error.HighScoreAndMiddleScoreNotRight"));
			return false;
		}
		
		return true;
	}
	
	
	@Override
	protected long addHostInfo(Host host, StringHash info) {
		long id = super.addHostInfo(host, info);
		if (id != 0) {
			boolean flag = setOption(host, info, id);
			if (!flag) {
				// 删除option，删除考试内关联的试题
				removeOption(host, id);
				removeTopic(host, id);
				removeTest(host, id);
				id = 0;
			}
		}
		return id;
	}
	
	/**
	 * Serialises the five option fields into one key=value string with a trailing separator, e.g.
	 * "option_library=3|7;option_type_single=10,2|5,2;...;". A field absent from info is appended
	 * as the text null by StringBuilder. The string updates the existing owner-0 row for this
	 * test, or else goes into a new row carrying the localized name.
	 */
	private boolean setOption(Host host, StringHash info, long testId) {
		TObject tobject = host.getObject("ObjectOption");
		if (tobject == null) {
			foregroundMessage(getFieldErrorString("ObjectOption", getLocaleObjectString("message.error.objectNotFound")));
			return false;
		}
		StringHash optionInfo = new StringHash();
		
		StringBuilder value = new StringBuilder();
		String library = info.get("option_library");
		value.append("option_library").append("=").append(library).append(OPTION_DELIM);
		String type_single = info.get("option_type_single");
		value.append("option_type_single").append("=").append(type_single).append(OPTION_DELIM);
		String type_multiple = info.get("option_type_multiple");
		value.append("option_type_multiple").append("=").append(type_multiple).append(OPTION_DELIM);
		String type_fillblanks = info.get("option_type_fillblanks");
		value.append("option_type_fillblanks").append("=").append(type_fillblanks).append(OPTION_DELIM);
		String type_composition = info.get("option_type_composition");
		value.append("option_type_composition").append("=").append(type_composition).append(OPTION_DELIM);
		optionInfo.put("option_value", value.toString());
		
		long optionId = 0;
		Condition condition = new Condition();
		condition.add("option_objectName", getObjectName());
		condition.add("option_objectId", testId);
		condition.add("option_owner", 0L);
		// Only the first matching row is used, so any extra rows for the same test are not updated
		// here.
		condition.setCount(1);
		Object[] options = host.search(tobject, condition);
		if (options != null && options.length > 0 && options[0] != null) {
			optionId = DataUtility.StringToLong(((StringHash) options[0]).get("option_id"));
		}
		if (optionId != 0) {
			return host.setInfo(tobject, optionId, optionInfo);
		}
		else {
			optionInfo.put("option_name", getLocaleObjectString("message.optionName"));
			optionInfo.put("option_objectName", getObjectName());
			optionInfo.put("option_objectId", testId);
			optionInfo.put("option_owner", 0);
			optionId = host.addInfo(tobject, optionInfo);
			if (optionId != 0) {
				return true;			
			}
		}
		return false;
	}

	/**
	 * Uses the same lookup as setOption (object name, test id, owner 0, first row), so getFields
	 * reads back exactly the row setOption writes.
	 */
	private ObjectOption getObjectOption(Host host, long testId) {
		TObject tobject = host.getObject("ObjectOption");
		if (tobject == null) {
			foregroundMessage(getFieldErrorString("ObjectOption", getLocaleObjectString("message.error.objectNotFound")));
			return null;
		}
		
		Condition condition = new Condition();
		condition.add("option_objectName", getObjectName());
		condition.add("option_objectId", testId);
		condition.add("option_owner", 0L);
		condition.setCount(1);
		Object[] options = host.search(tobject, condition);
		if (options != null && options.length > 0 && options[0] != null) {
			return new ObjectOption(((StringHash) options[0]));
		}
		return null;
	}
	
	/**
	 * Has no owner condition, so it deletes every option row attached to this test id, not only
	 * the owner-0 row. The object comes from the host argument but the delete goes through
	 * getHost().
	 */
	private boolean removeOption(Host host, long testId) {
		TObject tobject = host.getObject("ObjectOption");
		if (tobject == null) {
			return false;
		}
		Condition condition = new Condition();
		condition.add("option_objectName", getObjectName());
		condition.add("option_objectId", testId);
		return getHost().delete(tobject, condition);
	}
	
	/**
	 * Deletes every topic whose exams_topic_test equals the test id; used only to undo a failed
	 * add.
	 */
	private boolean removeTopic(Host host, long testId) {
		TObject tobject = host.getObject("ExamsTopic");
		if (tobject == null) {
			return false;
		}
		Condition condition = new Condition();
		condition.add("exams_topic_test", testId);
		return getHost().delete(tobject, condition);
	}

	private boolean removeTest(Host host, long testId) {
		// Deletes this object's own record by id, the last step of undoing a failed add.
		return getHost().delete(getObject(), testId, null);
	}
	
	@Override
	public Condition getObjectCondition(TObject tobject, StringHash para) {
		Condition condition = new Condition();
		User owner = getOwner();
		if (owner != null) {
			condition.add("exams_test_owner", owner.getId());
		}
		ObjectCatalog catalog = getCatalog();
		if (catalog != null) {
			condition.add("exams_test_catalog", catalog.getCode());
		}
		String groupId = getParameterValue("group_id");
		if (groupId != null && !groupId.isEmpty()) {
			condition.add("exams_test_group", groupId);
		}
		Client cmccClient = getCMCCClient();
		if (cmccClient != null) {
			Condition groupCondition = new Condition();
			groupCondition.add("group_name", "移动基站代维");
			Group[] groups = Group.GetGroups(getHost(), groupCondition);
			if (groups != null && groups.length > 0 && groups[0] != null) {
				condition.add("exams_test_group", groups[0].getId());
			}
			condition.add("exams_test_status", ExamsTest.STATUS_PUBLISH);
		}
		else {
			String sql1 = getReadRightCondition();
			String sql2 = getExamRightCondition();
			// When both fragments exist they are joined with OR. SQL precedence makes AND bind
			// tighter, so the exam fragment's two AND-ed groups stay together, e.g. "read=A OR
			// read=B OR (time) AND (exam)". An anonymous user gets only the read fragment.
			if (sql1.isEmpty()) {
				if (!sql2.isEmpty()) {
					condition.addCommand(sql2);
				}
			}
			else {
				if (sql2.isEmpty()) {
					condition.addCommand(sql1);
				}
				else {
					StringBuilder sql = new StringBuilder();
					sql.append(sql1);
					sql.append(" OR ");
					sql.append(sql2);
					condition.addCommand(sql.toString());
				}
			}
		}
		return condition;
	}
	
	/**
	 * Looks up the client from the client-token parameter with the fixed type argument and returns
	 * it only when it is normal and its code equals the literal; every other case yields null.
	 */
	private Client getCMCCClient() {
		String clientToken = getParameterValue("client-token");
		Client client = Client.GetClient(getHost(), 31, clientToken);
		if (client != null && client.isNormalClient() && "cmcc".equals(client.getCode())) {
			return client;
		}
		return null;
	}
	
	/**
	 * Builds an OR list over exams_test_read. A normal user sees READ_USER and READ_ANONYMOUS,
	 * plus READ_MEMBER with a normal member record in the resolved group, plus READ_ADMIN when
	 * that member has audit rights. Customer service and auditor roles get an empty string,
	 * meaning no restriction.
	 */
	private String getReadRightCondition() {
		StringBuilder sql = new StringBuilder();
		User user = getUser();
		if (user != null && user.isNormalUser(getHost())) {
			if (user.isCustomerServiceRole() || user.isAuditorRole()) {
				// 管理员可以完全阅读
			}
			else {
				// 普通用户可读取公开和自己的
				sql.append("exams_test_read").append("=").append(ExamsTest.READ_USER);
				sql.append(" OR ");
				sql.append("exams_test_read").append("=").append(ExamsTest.READ_ANONYMOUS);
				Member myMember = getMyMember();
				if (myMember != null) {
					sql.append(" OR ");
					sql.append("exams_test_read").append("=").append(ExamsTest.READ_MEMBER);
					if (myMember.haveAuditMemberRight()) {
						sql.append(" OR ");
						sql.append("exams_test_read").append("=").append(ExamsTest.READ_ADMIN);
					}
				}
			}
		}
		else {
			// 游客可以读取所有公开的
			sql.append("exams_test_read").append("=").append(ExamsTest.READ_ANONYMOUS);
		}
		return sql.toString();
	}
	
	/**
	 * Lets normal users also see tests they may take: started strictly before now, with no end (0)
	 * or ending after now, and an exam setting that matches their role. With now = 1000, a test
	 * with start 900 and end 0 matches, while start 1000 does not. Visitors and the two admin
	 * roles get an empty string.
	 */
	private String getExamRightCondition() {
		StringBuilder sql = new StringBuilder();
		User user = getUser();
		if (user != null && user.isNormalUser(getHost())) {
			if (user.isCustomerServiceRole() || user.isAuditorRole()) {
				// 管理员可以完全阅读
			}
			else {
				long now = getHost().currentTimeMillis();
				sql.append("(");
				sql.append("exams_test_start").append("<").append(now);
				sql.append(" AND ");
				sql.append("(");
				sql.append("exams_test_end").append("=0");
				sql.append(" OR ");
				sql.append("exams_test_end").append(">").append(now);
				sql.append(")");
				sql.append(")");
				
				sql.append(" AND ");
				sql.append("(");
				sql.append("exams_test_exam").append("=").append(ExamsTest.EXAM_USER);
				Member myMember = getMyMember();
				if (myMember != null) {
					sql.append(" OR ");
					sql.append("exams_test_exam").append("=").append(ExamsTest.EXAM_MEMBER);
					if (myMember.isAdminMember()) {
						sql.append(" OR ");
						sql.append("exams_test_exam").append("=").append(ExamsTest.EXAM_ADMIN);
					}
				}
				sql.append(")");
			}
		}
		return sql.toString();
	}

	@Override
    public Field[] getFields(TObject tobject, StringHash info, Unit[] units, boolean isGet) {
		long testId = DataUtility.StringToLong(info.get("exams_test_id"));
		if (testId != 0) {
			ObjectOption option = getObjectOption(getHost(), testId);
			if (option != null) {
				info.putAll(DataUtility.StringToInfo(option.getValue(), OPTION_DELIM));
			}
		}

		if ("read".equals(getCommandName()) || "list".equals(getCommandName())) {
			User user = getUser();
			if (user != null) {
				long userId = user.getId();
				if (userId != 0) {
					int status = getJoinStatus(info, userId);
					if (status != 0) {
						info.put(FIELD_JOIN_STATUS, status);
					}
				}
			}
		}
			
	    return super.getFields(tobject, info, units, isGet);
    }

	@Override
    protected Field getField(TObject tobject, StringHash info, Unit unit, boolean isGet) {
		Field field = super.getField(tobject, info, unit, isGet);
		if (field != null) {
			if ("option_library".equals(field.getName())) {
				String[] libIds = DataUtility.StringToArray(field.getValue(), LIBRARY_DELIM);
				if (libIds != null && libIds.length > 0) {
					StringBuilder show = new StringBuilder();
					for (int i = 0; i < libIds.length; i++) {
						if (i > 0) {
							show.append(LIBRARY_DELIM);
						}
						ExamsLibrary library = ExamsLibrary.GetExamsLibrary(getHost(), DataUtility.StringToLong(libIds[i]));
						if (library != null) {
							show.append(library.getName());
						}
					}
					field.setShow(show.toString());
				}
			}
		}
		return field;
	}
	
	@Override
    protected boolean removeAttachments(TObject tobject, long[] objectIds) {
		// After the base removal succeeds, option rows are removed for every id. The &= evaluates
		// each removal even after one fails, and a single failure makes the result false.
		boolean flag = super.removeAttachments(tobject, objectIds);
		if (flag) {
			if (objectIds != null && objectIds.length > 0) {
				for (int i = 0; i < objectIds.length; i++) {
					flag &= removeOption(getHost(), objectIds[i]);
				}
			}
		}
		return flag;
	}

	@Override
	public Unit[] getItemUnits() {
		// Cached in the inherited items field, so the command seen on the first call decides which
		// units every later call returns.
		if (items != null) {
			return items;
		}
		items = super.getItemUnits();
		if (items != null) {
			if ("list".equals(getCommandName())) {
				Client cmccClient = getCMCCClient();
				// For the special client's list, the units named below are filtered out of the
				// list columns.
				if (cmccClient != null) {
					ArrayList<String> invalid = new ArrayList<String>();
					invalid.add("exams_test_catalog");
					invalid.add("exams_test_tags");
					invalid.add("exams_test_group");
					invalid.add("exams_test_read");
					invalid.add("exams_test_write");
					
					invalid.add("exams_test_start");
					invalid.add("exams_test_end");
					invalid.add("exams_test_duration");
					
					invalid.add("exams_test_summary");
					invalid.add("exams_test_status");
					invalid.add(FIELD_JOIN_STATUS);
					items = OpUtility.RemoveInvalidUnits(items, invalid);
				}
			}
		}
		return items;
	}
	
    public ObjectStructure getStructure(StringHash info) {
	    return getExamsTest(info);
    }

	/**
	 * Wraps the raw info into an ExamsTest; null info gives null, which the cached lookups below
	 * use to detect that no current record exists.
	 */
	public ExamsTest getExamsTest(StringHash info) {
		if (info != null) {
			return new ExamsTest(info);
		}
		return null;
	}
	
    public String getObjectName() {
	    // This name is also the key used for catalog lookups and for option_objectName on option
	    // rows, so changing it would detach existing option rows and catalogs.
	    return "ExamsTest";
    }
	
	private ObjectCatalog catalog;
	/**
	 * Prefers the catalog of the current test record; when there is none, falls back to the
	 * catalog_code parameter. An empty result stays null and is looked up again on the next call.
	 */
	public ObjectCatalog getCatalog() {
		if (catalog != null) {
			return catalog;
		}
		ExamsTest test = getExamsTest(getObjectInfo());
		if (test != null) {
			catalog = test.getCatalog(getHost());
		}
		else {
			String catalogCode = getParameterValue("catalog_code");
			if (catalogCode != null && !catalogCode.isEmpty()) {
				catalog = ObjectCatalog.GetCatalog(getHost(), catalogCode, getObjectName(), 0L);
			}
		}
		return catalog;
	}
	
	private User owner;
	/**
	 * Resolves from the current test, else from the user_id parameter, else the current user when
	 * isMy() holds; getObjectCondition uses the result to filter by owner.
	 */
	private User getOwner() {
		if (owner != null) {
			return owner;
		}
		ExamsTest test = getExamsTest(getObjectInfo());
		if (test != null) {
			owner = test.getOwner(getHost());
		}
		else {
			long ownerId = DataUtility.StringToLong(getParameterValue("user_id"));
			if (ownerId != 0l) {
				owner = User.GetUser(getHost(), ownerId);
			}
			else if (isMy()) {
				owner = getUser();
			}
		}
		return owner;
	}
	
	private Group group;
	/**
	 * A group that is not normal is discarded after lookup, so callers only ever get a normal
	 * group or null, and null causes a fresh lookup on the next call.
	 */
	private Group getGroup() {
		if (group != null) {
			return group;
		}
		ExamsTest test = getExamsTest(getObjectInfo());
		if (test != null) {
			group = test.getGroup(getHost());
		}
		else {
			long groupId = DataUtility.StringToLong(getParameterValue("group_id"));
			if (groupId != 0) {
				group = Group.GetGroup(getHost(), groupId);
			}
		}
		if (group != null && !group.isNormalGroup()) {
			group = null;
		}
		return group;
	}
	
	private Member myMember;
	/**
	 * Needs a normal user and a resolved group; a member record that is not normal is dropped, so
	 * read, exam and create rights treat that user as a non-member.
	 */
	private Member getMyMember() {
		if (myMember != null) {
			return myMember;
		}
		User user = getUser();
		if (user != null && user.isNormalUser(getHost())) {
			Group group = getGroup();
			if (group != null) {
				myMember = Member.GetMember(getHost(), user.getId(), group.getId());
				if (myMember != null) {
					if (!myMember.isNormalMember()) {
						myMember = null;
					}
				} 
			}
		}
		return myMember;
	}
	
	/**
	 * Looks at one of the user's papers for this test. Building, ready, examing or submit give
	 * EXAMING (2); forbid gives REEXAM (4); finish gives EXAMED (8), plus UNAUTH (256) without
	 * identity authority, so 264. Any other paper status gives 0, and no paper gives EXAM (1). A
	 * zero test id or an unregistered ExamsPaper object also gives 0.
	 */
	private int getJoinStatus(StringHash info, long userId) {
		if (userId == 0 && info == null) {
			return 0;
		}
		
		int status = 0;
		long testId = DataUtility.StringToLong(info.get("exams_test_id"));
		TObject tobject = getHost().getObject("ExamsPaper");
		if (testId != 0 && tobject != null) {
			Condition condition = new Condition();
			condition.add("exams_paper_owner", userId);
			condition.add("exams_paper_test", testId);
			condition.setCount(1);

			Object[] papers = getHost().search(tobject, condition);
			if (papers != null && papers.length > 0 && papers[0] != null) {
				ExamsPaper paper = new ExamsPaper((StringHash) papers[0]);
				if (paper != null) {
					int paper_status = paper.getStatus();
					if (paper_status == ExamsPaper.STATUS_BUILDING
							|| paper_status == ExamsPaper.STATUS_READY
							|| paper_status == ExamsPaper.STATUS_EXAMING
							|| paper_status == ExamsPaper.STATUS_SUBMIT) {
						status |= JOIN_STATUS_EXAMING;
					}
					else if (paper_status == ExamsPaper.STATUS_FORBID) {
						status |= JOIN_STATUS_REEXAM;
					}
					else if (paper_status == ExamsPaper.STATUS_FINISH) {
						status |= JOIN_STATUS_EXAMED;
						if (!isAuth()) {
							status |= JOIN_STATUS_UNAUTH;
						}
					}
				}
			}
			else {
				status |= JOIN_STATUS_EXAM;
			}
		}

		return status;
	}
	/**
	 * Three-state cache: -1 not checked yet, 0 without authority, 1 with authority, so the
	 * authority lookup runs at most once per instance.
	 */
	private int auth = -1;
	private boolean isAuth() {
		if (auth < 0) {
			// The fixed argument 1 is passed through unchanged; access is granted only when an
			// authority is found and reports access.
			Authority authority = Authority.getIdentityAuthority(getHost(), 1, getUser());
			if (authority != null && authority.isAccessAuthority()) {
				auth = 1;
			}
			else {
				auth = 0;
			}
		}
		if (auth > 0) {
			return true;
		}
		return false;
	}
}
