/*
 * Represents one topic record that ties an exam question to a test with a score, built from the
 * host's field hash and written back to it. setInfo parses the score, question id and test id, and
 * getInfo adds them to the base info. The question and test objects are loaded from the host on
 * first use and cached until their id is reset. Rights on a topic come only from the user's write
 * right on its test, and GetExamsTopic fetches one record by id.
 */
package com.cybefen.exams;

import net.tekinfo.object.ObjectStructure;
import net.tekinfo.object.TObject;
import net.tekinfo.system.Host;
import net.tekinfo.system.Right;
import net.tekinfo.system.User;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

public class ExamsTopic extends ObjectStructure {
    public static final String OBJECT = "ExamsTopic";
    public static final String FIELD_ID = "exams_topic_id";
    public static final String FIELD_CODE = "exams_topic_code";
    public static final String FIELD_NAME = "exams_topic_name";
    public static final String FIELD_SCORE = "exams_topic_score";
    public static final String FIELD_QUESTION = "exams_topic_question";
    public static final String FIELD_TEST = "exams_topic_test";

    private int score;
    private long questionId;
    /**
     * Loaded from questionId on demand and cleared by setExamsQuestionId, so it never outlives a
     * change of id.
     */
    private ExamsQuestion question;
    private long testId;
    private ExamsTest test;

    public ExamsTopic(StringHash info) {
        super(info);
    }

    public void setInfo(StringHash info) {
        super.setInfo(info);
        // With a null hash the base class still receives it, but the score and ids keep their
        // earlier values.
        if (info == null) {
            return;
        }
        setScore(DataUtility.StringToInt(info.get(FIELD_SCORE)));
        setExamsQuestionId(DataUtility.StringToLong(info.get(FIELD_QUESTION)));
        setExamsTestId(DataUtility.StringToLong(info.get(FIELD_TEST)));
    }

    public StringHash getInfo() {
        StringHash info = super.getInfo();
        if (info != null) {
            info.put(FIELD_SCORE, getScore());
            info.put(FIELD_QUESTION, getExamsQuestionId());
            info.put(FIELD_TEST, getExamsTestId());
        }
        return info;
    }

    /**
     * Gives 0 unless the user is a normal user and the owning test can be loaded and grants write;
     * nothing about the topic itself adds rights.
     */
    public int _getRight(Host host, User user) {
        int right = 0;
        if (user != null && user.isNormalUser(host)) {
            ExamsTest test = getExamsTest(host);
            if (test != null) {
                int testRight = test._getRight(host, user);
                // write access to the test grants rights on its topics
                if (Right.IsCanWrite(testRight)) {
                    right |= 0xa;
                }
            }
        }
        return right;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getScore() {
        return score;
    }

    public void setExamsQuestionId(long questionId) {
        this.questionId = questionId;
        // Dropping the cached question makes getExamsQuestion reload it for the new id.
        this.question = null;
    }

    public long getExamsQuestionId() {
        return questionId;
    }

    /**
     * When the lookup returns null nothing is cached, so the next call tries again; the same holds
     * for getExamsTest.
     */
    public ExamsQuestion getExamsQuestion(Host host) {
        if (question == null) {
            question = ExamsQuestion.GetExamsQuestion(host, getExamsQuestionId());
        }
        return question;
    }

    public void setExamsTestId(long testId) {
        this.testId = testId;
        test = null;
    }

    public long getExamsTestId() {
        return testId;
    }

    public ExamsTest getExamsTest(Host host) {
        if (test == null) {
            test = ExamsTest.GetExamsTest(host, getExamsTestId());
        }
        return test;
    }

    public String getObjectName() {
        return OBJECT;
    }

    /**
     * Returns null for a null host, id 0, an unknown object type, or no record with that id.
     */
    public static ExamsTopic GetExamsTopic(Host host, long examsTopicId) {
        if (host == null || examsTopicId == 0) {
            return null;
        }
        ExamsTopic result = null;
        TObject tobject = host.getObject(ExamsTopic.OBJECT);
        if (tobject != null) {
            StringHash info = host.getInfo(tobject, examsTopicId);
            if (info != null) {
                result = new ExamsTopic(info);
            }
        }
        return result;
    }
}
