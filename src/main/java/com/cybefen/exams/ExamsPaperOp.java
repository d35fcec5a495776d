/*
 * Drives one user's exam paper through its life cycle and limits which paper records each caller
 * may see and change. For the exam command, the first call to getObjectInfo runs
 * getExamCommandInfo, which looks up the caller's open paper for the requested test and advances
 * it one stage: build, ready, examing, submit, then finish. Building fills the paper with
 * ExamsReply rows from the test's fixed topics and from random questions in its libraries.
 * Auditing scores each reply and totals the finished replies into the paper score and result
 * level. The right checks, the search condition and the column list all depend on the test and
 * auditor that this op caches.
 */
package com.cybefen.exams;

import com.cybefen.group.Group;
import com.cybefen.group.Member;

import java.util.ArrayList;
import java.util.Hashtable;

import net.tekinfo.database.Condition;
import net.tekinfo.object.ObjectOp;
import net.tekinfo.object.ObjectStructure;
import net.tekinfo.object.TObject;
import net.tekinfo.object.Unit;
import net.tekinfo.system.Authority;
import net.tekinfo.system.Client;
import net.tekinfo.system.Host;
import net.tekinfo.system.MessageListener;
import net.tekinfo.system.Right;
import net.tekinfo.system.User;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.OpUtility;
import net.tekinfo.util.StringHash;

/**
 * Object operation for ExamsPaper records; the exam command makes it also act as the paper's state
 * machine, writing through getHost() and reporting each failure with foregroundMessage.
 */
public class ExamsPaperOp extends ObjectOp {
	/**
	 * The name of the EXAM command.
	 * @see #getExamsTest()
	 */
	public static final String COMMAND_EXAM = "exam";

	/**
	 * The parameter of SUBMIT command.<br>
	 * This is a boolean type parameter. default value is false.
	 */
	public static final String PARA_SUBMIT = "submit";

	/**
	 * The parameter name of exams test level high.<br>
	 * This is a integer type parameter. default value is 0.
	 * @see #getPaperLevel(ExamsTest,int)
	 */
	public static final String LEVEL_HIGH = "high";
	/**
	 * The parameter name of exams test level middle.<br>
	 * This is a integer type parameter. default value is 0.
	 * @see #getPaperLevel(ExamsTest,int)
	 */
	public static final String LEVEL_MIDDLE = "middle";
	/**
	 * The parameter name of exams test level low.<br>
	 * This is a integer type parameter. default value is 0.
	 * @see #getPaperLevel(ExamsTest,int)
	 */
	public static final String LEVEL_LOW = "low";

	/**
	 * Test for this request, filled lazily by getExamsTest and reused by the right checks, the
	 * condition and the init info.
	 */
	private ExamsTest test;
	/**
	 * Auditor for this request, filled lazily by getAuditor from the paper's own auditor or from
	 * the exams_paper_auditor parameter.
	 */
	private User auditor;

	/**
	 * Construction method.
	 * @param host server host
	 */
	public ExamsPaperOp(Host host) {
		super(host);
	}

	/**
	 * Construction method.
	 * @param token token
	 * @param ip ip address
	 * @param l message listener
	 */
	public ExamsPaperOp(String token, String ip, MessageListener l) {
		super(token, ip, l);
	}

	/**
	 * Construction method.
	 * @param token token
	 * @param ip ip address
	 * @param para parameter
	 * @param l message listener
	 */
	public ExamsPaperOp(String token, String ip, StringHash para, MessageListener l) {
		super(token, ip, para, l);
	}

	/**
	 * Get the Right value of current user.
	 * @return right value
	 */
	protected int _getRight() {
		// Bit 1 is set for any normal user, and bit 4 is added when the test grants that user
		// create right. Without a normal user, bit 1 can still come from a user found by client id
		// and the token-code parameter.
		int right = 0;
		User user = getUser();
		if (user != null && user.isNormalUser(getHost())) {
			right |= 1;
			ExamsTest test = getExamsTest();
			if (test != null) {
				int r = test._getRight(getHost(), user);
				if (Right.IsCanCreate(r)) {
					right |= 4;
				}
			}
		}
		else {
			// for CMCC Project
			Client client = getCMCCClient();
			// getCMCCClient returns null unless the client-token parameter resolves to a normal
			// client with the expected code, so this fallback needs both parameters.
			if (client != null) {
				String token = getParameterValue("token-code");
				if (token != null && !token.isEmpty()) {
					user = User.GetUser(getHost(), client.getId(), token);
					if (user != null && user.isNormalUser(getHost())) {
						right |= 1;
					}
				}
			}
		}

		return right;
	}

	/**
	 * Get the object specify right of current user.
	 * @return right
	 */
	@Override
	protected int _getIdRight() {
		int right = 0;
		// Only the exam command is checked here; every other command keeps the base class's object
		// right.
		if (COMMAND_EXAM.equals(getCommandName())) {
			User user = getUser();
			if (user != null && user.isNormalUser(getHost())) {
				ExamsTest test = getExamsTest();
				if (test != null) {
					// Under the exam command, getObjectInfo runs getExamCommandInfo, so this
					// lookup can already build or advance the paper before ownership is compared.
					ExamsPaper paper = getExamsPaper(getObjectInfo());
					if (paper != null) {
						// An existing paper gives right 2 only to its owner.
						if (user.getId() == paper.getOwnerId()) {
							right |= 2;
						}
					}
					else {
						// With no paper found, right 2 depends on the test's own right on the host
						// rather than on a per-user right.
						int r = test.getRight(getHost());
						if (Right.IsCanCreate(r)) {
							right = 2;
						}
					}
				}
			}
		}
		else {
			right = super._getIdRight();
		}

		return right;
	}

	/**
	 * Get the information default value.
	 * @return the information with the column default values
	 */
	@Override
	public StringHash getInitInfo() {
		// New papers, such as the one buildPaper adds through a nested op with exams_test_id set,
		// get the test id and the test name as their defaults here.
		StringHash info = super.getInitInfo();
		if (info != null) {
			ExamsTest test = getExamsTest();
			if (test != null) {
				info.put("exams_paper_test", test.getId());
				info.put("exams_paper_name", test.getName());
			}
		}

		return info;
	}

	/**
	 * Check information process.
	 * @param old the old information
	 * @param info the information for check
	 * @param add if true is insert a new information, otherwise modify the information.
	 * @return the checked information, or null when the check fails
	 */
	@Override
	public StringHash checkInfo(StringHash old, StringHash info, boolean add) {
		if (info != null) {
			// The status is taken through getInfoValue from the new info or the old record, so a
			// READY status that is kept unchanged is checked as well.
			int status = DataUtility.StringToInt(getInfoValue("exams_paper_status", info, old));
			if (status == ExamsPaper.STATUS_READY) {
				User user = getUser();
				// Setting a paper to READY needs a signed-in user; otherwise the check fails
				// before the base validation runs.
				if (user == null) {
					foregroundMessage(getFieldErrorString("exams_paper_status", getLocaleObjectString("message.error.statusIsInvalid")));
					info = null;
				}
			}
			if (info != null) {
				info = super.checkInfo(old, info, add);
			}
		}

		return info;
	}

	/**
	 * Get the object operation condition.
	 * @param object the object repesent to a database table
	 * @param para the parameters
	 * @return condition
	 */
	@Override
	public Condition getObjectCondition(TObject object, StringHash para) {
		// Each branch narrows the search. A test limits results to its papers, the owner filter
		// limits them to one user, and owner 0L is used where the caller gets no owner match at
		// all.
		Condition cond = new Condition();
		User user = getUser();
		if (user != null && user.isNormalUser(getHost())) {
			ExamsTest test = getExamsTest();
			if (test != null) {
				cond.add("exams_paper_test", test.getId());
				// group members with audit right can get all the members' papers
				long groupId = test.getGroupId();
				// Papers of a test that has no group are visible only to their owner.
				if (groupId != 0L) {
					Group group = test.getGroup(getHost());
					if (group != null && group.isNormalGroup()) {
						// A member of a normal group who holds audit-member right gets no owner
						// filter and sees every paper of the test. A non-member or a member
						// without that right sees only their own.
						Member member = Member.GetMember(getHost(), user.getId(), groupId);
						if (member == null || !member.haveAuditMemberRight()) {
							cond.add("exams_paper_owner", user.getId());
						}
					}
					else {
						// A group that is missing or not normal hides all papers by requiring
						// owner 0L.
						cond.add("exams_paper_owner", 0L);
					}
				}
				else {
					cond.add("exams_paper_owner", user.getId());
				}
				// When an auditor is known, the result is further limited to papers assigned to
				// that auditor.
				User auditor = getAuditor();
				if (auditor != null) {
					cond.add("exams_paper_auditor", auditor.getId());
				}
			}
			else {
				// the customer service and auditor can see all the papers
				if (user.isCustomerServiceRole() || user.isAuditorRole()) {
				}
				else {
					// Without a test, normal users other than customer-service or auditor roles
					// see only their own papers.
					cond.add("exams_paper_owner", user.getId());
				}
			}
		}
		else {
			// for CMCC Project
			Client client = getCMCCClient();
			// The client path requires both a valid client and a non-empty token-code. Even then
			// only finished papers are listed, and they belong to the token's user when one is
			// found.
			if (client != null) {
				String token = getParameterValue("token-code");
				if (token != null && !token.isEmpty()) {
					user = User.GetUser(getHost(), client.getId(), token);
					if (user != null) {
						cond.add("exams_paper_owner", user.getId());
					}
					cond.add("exams_paper_status", ExamsPaper.STATUS_FINISH);
				}
				else {
					cond.add("exams_paper_owner", 0L);
				}
			}
			else {
				// With neither a normal user nor a valid client, the owner 0L filter is applied.
				cond.add("exams_paper_owner", 0L);
			}
		}

		return cond;
	}

	/**
	 * Resolves the client from the client-token parameter and accepts it only if it is normal and
	 * carries the expected code; any other result gives null.
	 */
	private Client getCMCCClient() {
		String token = getParameterValue("client-token");
		Client client = Client.GetClient(getHost(), 31, token);
		if (client != null && client.isNormalClient() && "cmcc".equals(client.getCode())) {
			return client;
		}
		return null;
	}

	/**
	 * Get the exams paper service instance.
	 * @param info the paper information
	 * @return object
	 * @see com.cybefen.exams.ExamsPaper
	 */
	public ObjectStructure getStructure(StringHash info) {
		return getExamsPaper(info);
	}

	/**
	 * Wraps a paper record in ExamsPaper; null info gives null, which callers treat as "no paper
	 * yet".
	 */
	public ExamsPaper getExamsPaper(StringHash info) {
		if (info != null) {
			return new ExamsPaper(info);
		}
		return null;
	}

	/**
	 * Get the operation object information.
	 * @return information
	 */
	@Override
	public StringHash getObjectInfo() {
		// The result is cached in objectInfo, so the exam state machine in getExamCommandInfo runs
		// at most once per op instance.
		if (objectInfo == null) {
			if (COMMAND_EXAM.equals(getCommandName())) {
				objectInfo = getExamCommandInfo();
			} else {
				objectInfo = super.getObjectInfo();
			}
		}

		return objectInfo;
	}

	/**
	 * Finds the caller's one current paper for the test and advances it by the stage that its
	 * status selects. Each step returns the updated info or null, and a null result shows a
	 * stage-specific error message.
	 */
	private StringHash getExamCommandInfo() {
		StringHash info = null;
		ExamsTest test = getExamsTest();
		User user = getUser();
		if (test != null && user != null) {
			// get the user's current paper of the test
			Condition cond = new Condition();
			// The two status conditions with the extra argument filter out the forbidden and
			// finished states, and setCount(1) keeps only the first match.
			cond.add("exams_paper_test", test.getId());
			cond.add("exams_paper_status", ExamsPaper.STATUS_FORBID, 10);
			cond.add("exams_paper_status", ExamsPaper.STATUS_FINISH, 10);
			cond.add("exams_paper_owner", user.getId());
			cond.setCount(1);
			Object[] obs = getHost().search(getObject(), cond);
			if (obs != null && obs.length > 0) {
				info = (StringHash)obs[0];
			}

			// No paper yet is treated as BUILDING, so buildPaper creates one; an existing paper
			// resumes from its stored status.
			int status = ExamsPaper.STATUS_BUILDING;
			if (info != null) {
				status = DataUtility.StringToInt(info.get("exams_paper_status"));
			}
			switch (status) {
				// normal status, create a test paper
				case ExamsPaper.STATUS_BUILDING:
					// A new or still-building paper runs through build, ready and exam in one
					// request, and the chain stops at the first step that returns null.
					info = buildPaper(test, info);
					if (info != null) {
						info = readyPaper(test, info);
						if (info != null) {
							info = examPaper(test, info);
							if (info == null) {
								foregroundMessage(getLocaleObjectString("message.error.exam"));
							}
						}
						else {
							foregroundMessage(getLocaleObjectString("message.error.ready"));
						}
					}
					else {
						foregroundMessage(getLocaleObjectString("message.error.build"));
					}
					break;
				// wait exam, set the test paper into the testing status
				case ExamsPaper.STATUS_READY:
					info = examPaper(test, info);
					if (info == null) {
						foregroundMessage(getLocaleObjectString("message.error.exam"));
					}
					break;
				// paper testing, check for overtime to submit the test paper to audit status
				case ExamsPaper.STATUS_EXAMING:
					// An examing paper stays unchanged unless the submit parameter is true or its
					// end time has passed. Either case submits it and then audits it immediately.
					boolean submit = DataUtility.StringToBoolean(getParameterValue(PARA_SUBMIT));
					if (submit || isOvertime(info)) {
						info = submitPaper(test, info);
						if (info != null) {
							info = auditPaper(test, info);
							if (info == null) {
								foregroundMessage(getLocaleObjectString("message.error.audit"));
							}
						}
						else {
							foregroundMessage(getLocaleObjectString("message.error.submit"));
						}
					}
					break;
				// wait audit, go on auditing
				case ExamsPaper.STATUS_SUBMIT:
					// A paper left in SUBMIT, for example after an earlier audit failure, is
					// audited again on the next exam call.
					info = auditPaper(test, info);
					if (info == null) {
						foregroundMessage(getLocaleObjectString("message.error.audit"));
					}
					break;
			}
		}

		return info;
	}

	private StringHash buildPaper(ExamsTest test, StringHash info) {
		// create a new paper
		if (info == null) {
			// The paper is added through a separate ExamsPaperOp with the add command and
			// exams_test_id, so that op's getInitInfo fills the test id and name. A zero id means
			// the add failed.
			ExamsPaperOp op = new ExamsPaperOp(getHost());
			StringHash para = new StringHash();
			para.put("exams_test_id", test.getId());
			op.setParameters(para);
			op.setListener(getListener());
			op.setCommand("add");
			StringHash sinfo = new StringHash();
			long paperId = op.addInfo(sinfo);
			if (paperId != 0L) {
				// The stored record is reread so that later steps see the new paper's id and
				// defaults.
				info = getHost().getInfo(getObject(), paperId);
			}
		}

		// create the paper reply
		// 清除空试卷的Reply
		// 建立人工题库
		// 自动建立题库
		if (info != null) {
			TObject topicObject = getHost().getObject("ExamsTopic");
			if (topicObject != null) {
				TObject replyObject = getHost().getObject("ExamsReply");
				if (replyObject != null) {
					ExamsPaper paper = new ExamsPaper(info);
					// Replies are rebuilt from scratch: old replies of the paper are deleted
					// first, then fixed topics are added, then random library questions. Any false
					// result turns the whole build into null.
					boolean rb = clearReplies(test, paper, replyObject);
					if (rb) {
						rb = buildManual(test, paper, topicObject, replyObject);
						if (rb) {
							rb = buildAuto(test, paper, replyObject);
						}
					}
					if (!rb) {
						info = null;
					}
				}
				else {
					foregroundMessage(getFieldErrorString("ExamsReply", getLocaleObjectString("message.error.objectNotFound")));
					info = null;
				}
			}
			else {
				foregroundMessage(getFieldErrorString("ExamsTopic", getLocaleObjectString("message.error.objectNotFound")));
				info = null;
			}
		}

		return info;
	}

	private boolean clearReplies(ExamsTest test, ExamsPaper paper, TObject replyObject) {
		// Deletes every ExamsReply of this paper; the result of the host delete decides whether
		// the build continues.
		Condition cond = new Condition();
		cond.add("exams_reply_paper", paper.getId());
		return getHost().delete(replyObject, cond);
	}

	/**
	 * Creates one APPLY reply per topic of the test, reading topics in pages of 20. A page shorter
	 * than 20 ends the loop, and so does any failed add.
	 */
	private boolean buildManual(ExamsTest test, ExamsPaper paper, TObject topicObject, TObject replyObject) {
		Condition cond = new Condition();
		cond.add("exams_topic_test", test.getId());
		cond.setCount(20);
		boolean rb = true;
		Object[] obs = null;
		int skip = 0;
		do {
			cond.setSkip(skip);
			// get the test topics
			obs = getHost().search(topicObject, cond);
			if (obs != null && obs.length > 0) {
				int size = obs.length;
				for (int i = 0; i < size; i++) {
					if (obs[i] != null) {
						// Each reply carries the topic's question and score; its type comes from
						// the question when the question still exists.
						ExamsTopic topic = new ExamsTopic((StringHash)obs[i]);
						// 创建试卷上每一个试题 ExamsReply
						ExamsReplyOp reply = new ExamsReplyOp(getHost());
						StringHash para = new StringHash();
						para.put("exams_paper_id", paper.getId());
						reply.setParameters(para);
						reply.setListener(getListener());
						reply.setCommand("add");
						StringHash info = new StringHash();
						info.put("exams_reply_question", topic.getExamsQuestionId());
						info.put("exams_reply_score", topic.getScore());
						info.put("exams_reply_status", ExamsReply.STATUS_APPLY);

						ExamsQuestion question = topic.getExamsQuestion(getHost());
						if (question != null) {
							info.put("exams_reply_type", question.getType());
						}
						else {
							// A missing question is only reported: the reply is still added, just
							// without a type.
							foregroundMessage(getFieldErrorString("ExamsQuestion", getLocaleObjectString("message.error.infoNotFound")));
						}
						long replyId = reply.addInfo(info);
						if (replyId == 0L) {
							rb = false;
							// The break leaves only this page's loop; rb false then stops the
							// outer do-while.
							break;
						}
					}
				}
				// skip grows by the page size, for example 0, 20, 40, while full pages keep coming
				// back.
				skip += size;
			}
		} while(rb && obs != null && obs.length == cond.getCount());

		return rb;
	}

	private boolean buildAuto(ExamsTest test, ExamsPaper paper, TObject replyObject) {
		// Needs the question object and the test option; returns true only when every library has
		// a positive configured total and every per-type draw succeeds.
		TObject questionObject = getHost().getObject("ExamsQuestion");
		if (questionObject != null) {
			ExamsTestOption option = test.getExamsTestOption(getHost());
			if (option != null) {
				long now = getHost().currentTimeMillis();

				// check the question library
				ExamsLibrary[] libs = option.getExamsLibrary(getHost());
				// An empty library list fails the build, and so does any library that is null or
				// whose end time is before now.
				if (libs == null || libs.length <= 0) {
					foregroundMessage(getLocaleObjectString("message.error.library"));
					return false;
				}
				else {
					int size = libs.length;
					for (int i = 0; i < size; i++) {
						ExamsLibrary lib = libs[i];
						if (lib == null || lib.getEnd() < now) {
							foregroundMessage(getLocaleObjectString("message.error.optionLibraryHasEnd"));
							return false;
						}
					}
				}
				
				for (int i = 0; i < libs.length; i++) {
					ExamsLibrary lib = libs[i];
	
					Condition cond = new Condition();
					cond.add("exams_question_library", lib.getId());
					StringBuilder sb = new StringBuilder();
					// Keeps questions whose end is 0 or later than now, meaning questions with no
					// end time and questions not yet expired.
					sb.append("exams_question_end").append("=0");
					sb.append(" OR ");
					sb.append("exams_question_end").append(">").append(now);
					cond.addCommand(sb.toString());
	
					int count = 0;
					int score = 0;
					int totalScore = 0;
	
					// 单选题
					count = option.getTypeCount(lib.getId(), ExamsTestOption.OPTION_SINGLE);
					score = option.getTypeScore(lib.getId(), ExamsTestOption.OPTION_SINGLE);
					// totalScore adds count times score for each of the four types. For example,
					// 10 single at 2 plus 5 multiple at 4 gives 40. A type is drawn only if both
					// its count and its score are positive.
					totalScore += count * score;
					if (count > 0 && score > 0) {
						boolean rb = buildTypeAuto(test, paper, option, questionObject, replyObject, cond, ExamsTestOption.OPTION_SINGLE, count, score);
						if (!rb) {
							return false;
						}
					}
					// 多选题
					count = option.getTypeCount(lib.getId(), ExamsTestOption.OPTION_MULTIPLE);
					score = option.getTypeScore(lib.getId(), ExamsTestOption.OPTION_MULTIPLE);
					totalScore += count * score;
					if (count > 0 && score > 0) {
						boolean rb = buildTypeAuto(test, paper, option, questionObject, replyObject, cond, ExamsTestOption.OPTION_MULTIPLE, count, score);
						if (!rb) {
							return false;
						}
					}
	
					// 填空题
					count = option.getTypeCount(lib.getId(), ExamsTestOption.OPTION_FILLBLANKS);
					score = option.getTypeScore(lib.getId(), ExamsTestOption.OPTION_FILLBLANKS);
					totalScore += count * score;
					if (count > 0 && score > 0) {
						boolean rb = buildTypeAuto(test, paper, option, questionObject, replyObject, cond, ExamsTestOption.OPTION_FILLBLANKS, count, score);
						if (!rb) {
							return false;
						}
					}
	
					// 作文题
					count = option.getTypeCount(lib.getId(), ExamsTestOption.OPTION_COMPOSITION);
					score = option.getTypeScore(lib.getId(), ExamsTestOption.OPTION_COMPOSITION);
					totalScore += count * score;
					if (count > 0 && score > 0) {
						boolean rb = buildTypeAuto(test, paper, option, questionObject, replyObject, cond, ExamsTestOption.OPTION_COMPOSITION, count, score);
						if (!rb) {
							return false;
						}
					}
	
					// A library whose configured types total zero points fails the whole build,
					// even after earlier libraries were drawn successfully.
					if (totalScore <= 0) {
						foregroundMessage(getLocaleObjectString("message.error.questionIsNotChoose"));
						return false;
					}
				}

				return true;
			}
			else {
				foregroundMessage(getLocaleObjectString("message.error.optionNotFound"));
			}
		}
		else {
			foregroundMessage(getFieldErrorString("ExamsQuestion", getLocaleObjectString("message.error.objectNotFound")));
		}

		return false;
	}

	private boolean buildTypeAuto(ExamsTest test, ExamsPaper paper, ExamsTestOption option, TObject questionObject, TObject replyObject, Condition cond, int type, int count, int score) {
		// Works on a copy so that the type filter added here does not pile up on the shared
		// library condition used for the other types.
		Condition c = cond.getCopy();
		StringBuilder sb = new StringBuilder();
		// A bitwise filter on the question type, read as type&t=t. Questions whose type field has
		// all bits of this type set match.
		sb.append("exams_question_type").append("&").append(type).append("=").append(type);
		c.addCommand(sb.toString());

		// Fails before drawing if fewer matching questions exist than the configured count, so the
		// random draw always has at least count records to pick from.
		int total = getHost().getTotalRecords(questionObject, c);
		if (total < count) {
			foregroundMessage(getLocaleObjectString("message.error.questionIsNotEnough"));
			return false;
		} else {
			return buildAuto(test, paper, option, total, questionObject, replyObject, c, type, count, score);
		}
	}

	private boolean buildAuto(ExamsTest test, ExamsPaper paper, ExamsTestOption option, int total, TObject questionObject, TObject replyObject, Condition c, int type, int count, int score) {
		// DataUtility.GetRandomNumbers(total, count) supplies the skip offsets used to pick
		// questions from the total matching records.
		int[] lst = DataUtility.GetRandomNumbers(total, count);
		if (lst != null && lst.length > 0) {
			// sort the random positions in ascending order
			for (int i = 0; i < lst.length; i++) {
				// Bubble sort into ascending order, for example {7, 2, 5} becomes {2, 5, 7}, so
				// replies are added in record order.
				for (int j = lst.length - 1; j >= i + 1; j--) {
					if (lst[j] < lst[j - 1]) {
						int n = lst[j];
						lst[j] = lst[j - 1];
						lst[j - 1] = n;
					}
				}
			}

			boolean rb = true;
			// One record per search with a fixed order by type, descending. Without a fixed order,
			// the same skip could land on a different question between searches.
			c.setCount(1);
			c.setOrder("exams_question_type");
			c.setDesc(true);
			for (int j = 0; j < lst.length; j++) {
				// get the test questions
				c.setSkip(lst[j]);
				Object[] obs = getHost().search(questionObject, c);
				if (obs != null && obs.length > 0 && obs[0] != null) {
					ExamsQuestion question = new ExamsQuestion((StringHash)obs[0]);
					// 创建试卷上每一个试题 ExamsReply
					ExamsReplyOp reply = new ExamsReplyOp(getHost());
					StringHash para = new StringHash();
					para.put("exams_paper_id", paper.getId());
					reply.setParameters(para);
					reply.setListener(getListener());
					reply.setCommand("add");
					StringHash info = new StringHash();
					info.put("exams_reply_question", question.getId());
					info.put("exams_reply_score", score);
					info.put("exams_reply_status", ExamsReply.STATUS_APPLY);

					// The reply type is set only when the option type equals one of the four
					// ExamsReply types; any other value leaves it unset.
					if (type == ExamsReply.TYPE_SINGLE) {
						info.put("exams_reply_type", ExamsReply.TYPE_SINGLE);
					}
					else if (type == ExamsReply.TYPE_MULTIPLE) {
						info.put("exams_reply_type", ExamsReply.TYPE_MULTIPLE);
					}
					else if (type == ExamsReply.TYPE_FILLBLANKS) {
						info.put("exams_reply_type", ExamsReply.TYPE_FILLBLANKS);
					}
					else if (type == ExamsReply.TYPE_COMPOSITION) {
						info.put("exams_reply_type", ExamsReply.TYPE_COMPOSITION);
					}
					// Any failed add or missing question stops the draw and fails the build;
					// replies already added stay until the next build clears them.
					long replyId = reply.addInfo(info);
					if (replyId == 0L) {
						rb = false;
						break;
					}
				}
				else {
					foregroundMessage(getLocaleObjectString("message.error.questionNotFound"));
					rb = false;
					break;
				}
			}
			return rb;
		}
		else {
			foregroundMessage(getLocaleObjectString("message.error.getRandomNumbers"));
		}

		return false;
	}

	private StringHash readyPaper(ExamsTest test, StringHash old) {
		// 修改Paper的Status到READY
		ExamsPaper paper = new ExamsPaper(old);
		StringHash info = new StringHash();
		// Moves the paper to READY and merges the change into old, so the caller continues with
		// the updated status.
		info.put("exams_paper_status", ExamsPaper.STATUS_READY);
		boolean rb = getHost().setInfo(getObject(), paper.getId(), info, true);
		if (rb) {
			old.putAll(info);
			return old;
		}
		else {
			foregroundMessage(getLocaleObjectString("message.error.readyPaper"));
		}
		return null;
	}

	private StringHash examPaper(ExamsTest test, StringHash old) {
		// 修改PAPER的STATUS到EXAM
		ExamsPaper paper = new ExamsPaper(old);
		StringHash info = new StringHash();
		info.put("exams_paper_status", ExamsPaper.STATUS_EXAMING);
		// The exam window starts now and lasts the test duration in seconds. For example, a
		// duration of 3600 gives end = now + 3,600,000 ms.
		long now = getHost().currentTimeMillis();
		info.put("exams_paper_start", now);
		long duration = test.getDuration();
		long end = now + duration * 1000L;
		// The end is capped at the test's own end, so a late start gets a shorter window.
		if (end > test.getEnd()) {
			end = test.getEnd();
		}
		info.put("exams_paper_end", end);
		boolean rb = getHost().setInfo(getObject(), paper.getId(), info, true);
		if (rb) {
			old.putAll(info);
			return old;
		}
		else {
			foregroundMessage(getLocaleObjectString("message.error.examPaper"));
		}

		return null;
	}

	private boolean isOvertime(StringHash info) {
		ExamsPaper paper = new ExamsPaper(info);
		long now = getHost().currentTimeMillis();
		// Overtime once now reaches the paper end; now equal to end already counts.
		if (now >= paper.getEnd()) {
			return true;
		}

		return false;
	}

	private StringHash submitPaper(ExamsTest test, StringHash info) {
		ExamsPaper paper = new ExamsPaper(info);
		// 修改PAPER的STATUS到AUDIT
		StringHash sinfo = new StringHash();
		// Records SUBMIT and the submit time first, then moves the replies to SUBMIT. The merged
		// info is returned only if both succeed.
		sinfo.put("exams_paper_status", ExamsPaper.STATUS_SUBMIT);
		long now = getHost().currentTimeMillis();
		sinfo.put("exams_paper_submit", now);
		boolean rb = getHost().setInfo(getObject(), paper.getId(), sinfo, true);
		if (rb) {
			// 修改Reply的Status到SUBMIT
			rb = submitReply(paper);
			if (rb) {
				info.putAll(sinfo);
				return info;
			}
			// 还原 GO ON EXAM
			else {
				// If the replies could not be submitted, the paper is put back to EXAMING with
				// submit 0, so a later exam call can retry the submission.
				StringHash restore = new StringHash();
				restore.put("exams_paper_status", ExamsPaper.STATUS_EXAMING);
				restore.put("exams_paper_submit", 0);
				getHost().setInfo(getObject(), paper.getId(), restore, true);
			}
		}
		else {
			foregroundMessage(getLocaleObjectString("message.error.submitPaper"));
		}

		return null;
	}

	private boolean submitReply(ExamsPaper paper) {
		TObject replyObject = getHost().getObject("ExamsReply");
		if (replyObject != null) {
			boolean rb = true;
			// Selects only this paper's replies still in APPLY and sets each one to SUBMIT. The
			// loop stops on the first failed update and reports that reply's name.
			Condition cond = new Condition();
			cond.add("exams_reply_paper", paper.getId());
			// 只修改没有提交的Reply
			cond.add("exams_reply_status", ExamsReply.STATUS_APPLY);

			Object[] obs = null;
			int skip = 0;
			do {
				cond.setSkip(skip);
				obs = getHost().search(replyObject, cond);
				if (obs != null && obs.length > 0) {
					int size = obs.length;
					for (int i = 0; i < size; i++) {
						if (obs[i] != null) {
							ExamsReply reply = new ExamsReply((StringHash)obs[i]);
							StringHash info = new StringHash();
							info.put("exams_reply_status", ExamsReply.STATUS_SUBMIT);
							rb = getHost().setInfo(replyObject, reply.getId(), info, true);
							if (!rb) {
								StringBuilder sb = new StringBuilder();
								sb.append(reply.getName()).append(": ");
								sb.append(getLocaleObjectString("message.error.submitReply"));
								foregroundMessage(sb.toString());
								break;
							}
						}
					}
					// Submitted replies leave the status filter, so the next page starts at skip 0 again.
				}
			} while(rb && obs != null && obs.length == cond.getCount());

			return rb;
		}
		else {
			foregroundMessage(getFieldErrorString("ExamsReply", getLocaleObjectString("message.error.objectNotFound")));
		}

		return false;
	}

	private StringHash auditPaper(ExamsTest test, StringHash info) {
		// Needs the reply, question and answer objects. Each reply is scored against the topic
		// scores and the test option, then the sum of the finished reply scores becomes the paper
		// score.
		TObject replyObject = getHost().getObject("ExamsReply");
		if (replyObject != null) {
			TObject questionObject = getHost().getObject("ExamsQuestion");
			if (questionObject != null) {
				TObject answerObject = getHost().getObject("ExamsAnswer");
				if (answerObject != null) {
					ExamsTestOption option = test.getExamsTestOption(getHost());
					// topicHash maps a question id to its topic score, so manual topics are scored
					// with their own points rather than the library type score.
					Hashtable<Long, Integer> topicHash = getTopicHash(test);

					ExamsPaper paper = new ExamsPaper(info);
					boolean rb = auditReply(paper, topicHash, option, replyObject);
					if (rb) {
						// get the question total score
						Condition cond = new Condition();
						cond.add("exams_reply_paper", paper.getId());
						// Only FINISH replies are summed; the SUM column is aliased as sum and
						// read back from the first row.
						cond.add("exams_reply_status", ExamsReply.STATUS_FINISH);
						StringBuilder sb = new StringBuilder();
						sb.append("SUM(").append("exams_reply_score").append(") sum");
						cond.setSelect(sb.toString());
						Object[] obs = getHost().search(replyObject, cond);
						if (obs != null && obs.length > 0 && obs[0] != null) {
							StringHash sinfo = (StringHash)obs[0];
							int score = DataUtility.StringToInt(sinfo.get("sum"));
							StringHash pinfo = new StringHash();
							pinfo.put("exams_paper_status", ExamsPaper.STATUS_FINISH);
							pinfo.put("exams_paper_score", score);
							// Finishing the paper also clears its auditor to 0 and stores the
							// score.
							pinfo.put("exams_paper_auditor", 0);
							// The result is written only when getPaperLevel returns a positive
							// level, which happens only when the test defines level thresholds.
							int level = getPaperLevel(test, score);
							if (level > 0) {
								pinfo.put("exams_paper_result", level);
							}
							rb = getHost().setInfo(getObject(), paper.getId(), pinfo, true);
							if (rb) {
								info.putAll(pinfo);
								return info;
							}
							else {
								foregroundMessage(getLocaleObjectString("message.error.auditPaper"));
							}
						}
						else {
							foregroundMessage(getLocaleObjectString("message.error.getTotalScore"));
						}
					}
				}
				else {
					foregroundMessage(getFieldErrorString("ExamsAnswer", getLocaleObjectString("message.error.objectNotFound")));
				}
			}
			else {
				foregroundMessage(getFieldErrorString("ExamsQuestion", getLocaleObjectString("message.error.objectNotFound")));
			}
		}
		else {
			foregroundMessage(getFieldErrorString("ExamsReply", getLocaleObjectString("message.error.objectNotFound")));
		}

		return null;
	}

	private int getPaperLevel(ExamsTest test, int score) {
		String level = test.getLevel();
		if (level != null && level.length() > 0) {
			// The level string is split by DataUtility.StringToInfo with a semicolon separator,
			// and the thresholds are read under LEVEL_HIGH, LEVEL_MIDDLE and LEVEL_LOW.
			StringHash info = DataUtility.StringToInfo(level, ";");
			int high = DataUtility.StringToInt(info.get(LEVEL_HIGH));
			int middle = DataUtility.StringToInt(info.get(LEVEL_MIDDLE));
			int low = DataUtility.StringToInt(info.get(LEVEL_LOW));

			// Thresholds are checked from highest to lowest. For example, with high 90, middle 75
			// and low 60, a score of 80 is GOOD, 60 is PASS and 59 is FAIL.
			if (score >= high) {
				return ExamsPaper.RESULT_FINE;
			}
			else if (score >= middle) {
				return ExamsPaper.RESULT_GOOD;
			}
			else if (score >= low) {
				return ExamsPaper.RESULT_PASS;
			}
			else if (score < low) {
				return ExamsPaper.RESULT_FAIL;
			}
		}

		// 0 means no level string, and auditPaper then leaves the result unset.
		return 0;
	}

	private Hashtable<Long, Integer> getTopicHash(ExamsTest test) {
		TObject tobject = getHost().getObject("ExamsTopic");
		if (tobject == null) {
			foregroundMessage(getFieldErrorString("ExamsQuestion", getLocaleObjectString("message.error.objectNotFound")));
			return null;
		}

		// Reads only the question and score columns of every topic of the test; when a question id
		// repeats, the later topic's score replaces the earlier one.
		Condition cond = new Condition();
		cond.add("exams_topic_test", test.getId());
		StringBuilder select = new StringBuilder();
		select.append("exams_topic_question").append(",").append("exams_topic_score");
		cond.setSelect(select.toString());
		Hashtable<Long, Integer> hash = new Hashtable<Long, Integer>();
		// get the test topics
		Object[] obs = getHost().search(tobject, cond);
		if (obs != null && obs.length > 0) {
			for (int i = 0; i < obs.length; i++) {
				if (obs[i] != null) {
					StringHash info = (StringHash)obs[i];
					long qid = DataUtility.StringToLong(info.get("exams_topic_question"));
					int score = DataUtility.StringToInt(info.get("exams_topic_score"));
					hash.put(qid, score);
				}
			}
		}

		return hash;
	}

	private boolean auditReply(ExamsPaper paper, Hashtable<Long, Integer> topicHash, ExamsTestOption option, TObject replyObject) {
		Condition cond = new Condition();
		cond.add("exams_reply_paper", paper.getId());
		cond.add("exams_reply_status", ExamsReply.STATUS_SUBMIT);
		boolean rb = true;
		Object[] obs = null;
		int skip = 0;
		do {
			// skip is never advanced because replies set to FINISH drop out of the SUBMIT filter.
			cond.setSkip(skip);
			obs = getHost().search(replyObject, cond);
			if (obs != null && obs.length > 0) {
				int size = obs.length;
				for (int i = 0; i < size; i++) {
					if (obs[i] != null) {
						ExamsReply reply = new ExamsReply((StringHash)obs[i]);
						// Stops at the first reply that cannot be updated, leaving the remaining
						// replies in SUBMIT for a later audit call.
						rb = auditReply(reply, topicHash, option, replyObject);
						if (!rb) {
							break;
						}
					}
				}
				// Audited replies leave the status filter, so the next page starts at skip 0 again.
			}
		} while(rb && obs != null && obs.length == cond.getCount());

		return rb;
	}

	private boolean auditReply(ExamsReply reply, Hashtable<Long, Integer> topicHash, ExamsTestOption option, TObject replyObject) {
		StringHash sinfo = new StringHash();
		sinfo.put("exams_reply_status", ExamsReply.STATUS_FINISH);

		// The reply's stored score, which was set to the full points when the paper was built, is
		// overwritten with the points actually earned, and the reply moves to FINISH.
		int score = getReplyScore(reply, topicHash, option);
		sinfo.put("exams_reply_score", score);
		boolean rb = getHost().setInfo(replyObject, reply.getId(), sinfo);
		if (!rb) {
			StringBuilder sb = new StringBuilder();
			sb.append(reply.getName()).append(": ");
			sb.append(getLocaleObjectString("message.error.auditReply"));
			foregroundMessage(sb.toString());
		}

		return rb;
	}

	private int getReplyScore(ExamsReply reply, Hashtable<Long, Integer> topicHash, ExamsTestOption option) {
		ExamsQuestion question = reply.getQuestion(getHost());
		// A reply earns points only if its question still exists and question.isCorrect accepts
		// the reply's name as the answer; otherwise it earns 0.
		if (question != null && question.isCorrect(getHost(), reply.getName())) {
			int score = 0;
			// Fixed topics are scored with their topic score; randomly drawn questions use the
			// option's score for the question's library and type.
			if (topicHash.containsKey(question.getId())) {
				score = topicHash.get(question.getId());
			}
			else {
				score = option.getTypeScore(question.getExamsLibraryId(), question.getType());
			}
			return score;
		}
		return 0;
	}

	@Override
	public Unit[] getItemUnits() {
		// Items are computed once and cached for later calls on this op.
		if (items != null) {
			return items;
		}

		items = super.getItemUnits();
		if (items != null) {
			ArrayList<String> proArray = new ArrayList<String>();
			// non auth not display the total score of a user paper
			if (!isAuth()) {
				// Collects column names for OpUtility.RemoveInvalidUnits: the score column for
				// callers without authority, plus the listed columns when a list request comes
				// through the client path.
				proArray.add("exams_paper_score");
			}

			// CMCC Project Controller
			if ("list".equals(getCommandName())) {
				Client client = getCMCCClient();
				if (client != null) {
					proArray.add("exams_paper_code");
					proArray.add("exams_paper_name");
					proArray.add("exams_paper_start");
					proArray.add("exams_paper_end");
					proArray.add("exams_paper_status");
					proArray.add("exams_paper_owner");
					proArray.add("exams_paper_auditor");
				}
			}

			items = OpUtility.RemoveInvalidUnits(items, proArray);
		}

		return items;
	}

	private boolean isAuth() {
		boolean rb = false;
		User user = getUser();
		if (user != null && user.isNormalUser(getHost())) {
			// the customer service and auditor can see the total score
			if (user.isCustomerServiceRole() || user.isAuditorRole()) {
				rb = true;
			}
			else {
				// Other normal users qualify only through an identity authority that has access
				// right.
				Authority auth = Authority.getIdentityAuthority(getHost(), 1, user);
				if (auth != null && auth.isAccessAuthority()) {
					rb = true;
				}
			}
		}

		return rb;
	}

	/**
	 * Get the current operation object name.
	 * @return exams paper
	 */
	public String getObjectName() {
		return "ExamsPaper";
	}

	private ExamsTest getExamsTest() {
		// The exam command needs exams_test_id and reports a missing test id. Other commands take
		// the test from the current paper record, or from the parameter when there is no record.
		if (test != null) {
			return test;
		}

		if (COMMAND_EXAM.equals(getCommandName())) {
			long testId = DataUtility.StringToLong(getParameterValue("exams_test_id"));
			if (testId == 0L) {
				foregroundMessage(getLocaleObjectString("message.error.testNotFound"));
				return null;
			}
			test = ExamsTest.GetExamsTest(getHost(), testId);
		}
		else {
			// This branch goes through getObjectInfo, but the exam command never reaches it, so
			// building the exam info cannot loop back into this method.
			ExamsPaper paper = getExamsPaper(getObjectInfo());
			if (paper != null) {
				test = paper.getTest(getHost());
			}
			else {
				long testId = DataUtility.StringToLong(getParameterValue("exams_test_id"));
				if (testId != 0L) {
					test = ExamsTest.GetExamsTest(getHost(), testId);
				}
			}
		}

		return test;
	}

	private User getAuditor() {
		if (auditor != null) {
			return auditor;
		}

		// The auditor is taken from the current paper when one exists; otherwise it comes from a
		// non-zero exams_paper_auditor parameter.
		ExamsPaper paper = getExamsPaper(getObjectInfo());
		if (paper != null) {
			auditor = paper.getAuditor(getHost());
		}
		else {
			long userId = DataUtility.StringToLong(getParameterValue("exams_paper_auditor"));
			if (userId != 0L) {
				auditor = User.GetUser(getHost(), userId);
			}
		}

		return auditor;
	}

}
