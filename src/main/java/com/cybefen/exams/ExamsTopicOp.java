/*
 * Validates topic records and scopes them to one test. The test is resolved once per operation,
 * either from the topic being handled or from the exams_test_id parameter. That test then drives
 * access rights, the defaults for new topics and the condition that limits topics to it. Incoming
 * data is accepted only when the score is positive and the referenced question exists and is not
 * stopped.
 */
package com.cybefen.exams;

import net.tekinfo.database.Condition;
import net.tekinfo.object.ObjectOp;
import net.tekinfo.object.ObjectStructure;
import net.tekinfo.object.TObject;
import net.tekinfo.system.Host;
import net.tekinfo.system.MessageListener;
import net.tekinfo.system.Right;
import net.tekinfo.system.User;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

public class ExamsTopicOp extends ObjectOp {

	/**
	 * Cached test: once it is set, it is kept for the life of this operation object.
	 */
	private ExamsTest test;

	public ExamsTopicOp(Host host) {
		super(host);
	}

	public ExamsTopicOp(String token, String ipAddress,
			MessageListener listener) {
		super(token, ipAddress, listener);
	}

	public ExamsTopicOp(String token, String ipAddress, StringHash para,
			MessageListener listener) {
		super(token, ipAddress, para, listener);
	}

	protected int _getRight() {
		// write access to the test grants rights on its topics
		int result = 0;
		User user = getUser();
		// Without a normal user or a resolvable test the result stays 0.
		if (user != null && user.isNormalUser(getHost())) {
			ExamsTest test = getExamsTest();
			if (test != null) {
				int testRight = test._getRight(getHost(), user);
				if (Right.IsCanWrite(testRight)) {
					result |= 5;
				}
			}
		}
		return result;
	}

	/**
	 * Prefills a new topic with the test's id and copies the test's name into the topic name
	 * field.
	 */
	public StringHash getInitInfo() {
		StringHash info = super.getInitInfo();
		if (info != null) {
			ExamsTest t = getExamsTest();
			if (t != null) {
				info.put(ExamsTopic.FIELD_TEST, t.getId());
				info.put(ExamsTopic.FIELD_NAME, t.getName());
			}
		}
		return info;
	}

	/**
	 * Runs the score check, then the question check, then the base checks. The first failure
	 * returns null after posting its field message, and the later checks are skipped.
	 */
	public StringHash checkInfo(StringHash originInfo, StringHash newInfo,
			boolean isNew) {
		boolean result = checkScore(originInfo, newInfo);
		if (result) {
			result = checkQuestion(originInfo, newInfo);
			if (result) {
				newInfo = super.checkInfo(originInfo, newInfo, isNew);
			} else {
				newInfo = null;
			}
		} else {
			newInfo = null;
		}
		return newInfo;
	}

	protected boolean checkScore(StringHash originInfo, StringHash newInfo) {
		int score = DataUtility.StringToInt(getInfoValue(
				ExamsTopic.FIELD_SCORE, newInfo,
				originInfo));
		// A zero or negative score fails with scoreIsInvalid on the score field.
		if (score > 0) {
			return true;
		}
		foregroundMessage(getFieldErrorString(ExamsTopic.FIELD_SCORE,
				getLocaleObjectString("message.error.scoreIsInvalid")));
		return false;
	}

	protected boolean checkQuestion(StringHash originInfo, StringHash newInfo) {
		long question = DataUtility.StringToLong(getInfoValue(
				ExamsTopic.FIELD_QUESTION, newInfo,
				originInfo));
		ExamsQuestion q = ExamsQuestion.GetExamsQuestion(getHost(), question);
		if (q != null) {
			// Stopped status is checked against the host's current time, so a question that passes
			// now can fail on a later save.
			long now = getHost().currentTimeMillis();
			if (q.isStoped(getHost(), now)) {
				foregroundMessage(getFieldErrorString(
						ExamsTopic.FIELD_QUESTION,
						getLocaleObjectString("message.error.hasStop")));
				return false;
			}
			return true;
		}
		// A question id with no matching record reports infoNotFound against the question field.
		foregroundMessage(getFieldErrorString(ExamsTopic.FIELD_QUESTION,
				getLocaleObjectString("message.error.infoNotFound")));
		return false;
	}

	/**
	 * With a test, only topics whose test field equals its id match; without one the condition is
	 * returned with nothing added.
	 */
	public Condition getObjectCondition(TObject tobject, StringHash para) {
		Condition result = new Condition();
		ExamsTest test = getExamsTest();
		if (test != null) {
			result.add(ExamsTopic.FIELD_TEST, test.getId());
		}
		return result;
	}

	public ObjectStructure getStructure(StringHash info) {
		return getExamsTopic(info);
	}

	public ExamsTopic getExamsTopic(StringHash info) {
		ExamsTopic result = null;
		if (info != null) {
			result = new ExamsTopic(info);
		}
		return result;
	}

	public String getObjectName() {
		return ExamsTopic.OBJECT;
	}

	/**
	 * The topic's own test takes precedence. The parameter is read only when getObjectInfo yields
	 * no topic, and a failed lookup leaves the cache null so the next call retries.
	 */
	private ExamsTest getExamsTest() {
		if (test != null) {
			return test;
		}
		ExamsTopic t = getExamsTopic(getObjectInfo());
		if (t != null) {
			test = t.getExamsTest(getHost());
		} else {
			long id = DataUtility.StringToLong(getParameterValue("exams_test_id"));
			// An id of 0 skips the lookup and leaves the test null.
			if (id != 0) {
				test = ExamsTest.GetExamsTest(getHost(), id);
			}
		}
		return test;
	}
}
