/*
 * Holds one answer record as typed fields, converting to and from the StringHash key/value map
 * carried by the base ObjectStructure. setInfo parses the map's string values into ints and longs,
 * and getInfo writes the same keys back onto the map the base class returns, so the two must list
 * matching keys. The parent question and the owning user are fetched from the Host on first use
 * and cached, and setting either id clears that cache. An answer's rights are whatever its
 * question grants.
 */
package com.cybefen.exams;

import net.tekinfo.object.ObjectStructure;
import net.tekinfo.object.TObject;
import net.tekinfo.system.Host;
import net.tekinfo.system.User;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

public class ExamsAnswer extends ObjectStructure {
    public static final String OBJECT = "ExamsAnswer";
    public static final String FIELD_ID = "exams_answer_id";
    public static final String FIELD_CODE = "exams_answer_code";
    public static final String FIELD_NAME = "exams_answer_name";
    public static final String FIELD_CORRECT = "exams_answer_correct";
    public static final String FIELD_QUESTION = "exams_answer_question";
    public static final String FIELD_OWNER = "exams_answer_owner";
    public static final String FIELD_MIME = "exams_question_mime";
    public static final String FIELD_LENGTH = "exams_question_length";

    private int correct;
    private long questionId;
    private ExamsQuestion question;
    private long ownerId;
    private User owner;
    private String mime;
    private long length;

    public ExamsAnswer(StringHash info) {
        super(info);
    }

    public void setInfo(StringHash info) {
        super.setInfo(info);
        // With a null map only the base class sees the call, and the typed fields keep their
        // current values.
        if (info == null) {
            return;
        }
        this.setCorrect(DataUtility.StringToInt(info.get(FIELD_CORRECT)));
        this.setExamsQuestionId(DataUtility.StringToLong(info.get(FIELD_QUESTION)));
        this.setOwnerId(DataUtility.StringToLong(info.get(FIELD_OWNER)));
        this.setMime(info.get(FIELD_MIME));
        this.setLength(DataUtility.StringToLong(info.get(FIELD_LENGTH)));
    }

    public StringHash getInfo() {
        StringHash info = super.getInfo();
        if (info != null) {
            info.put(FIELD_CORRECT, this.isCorrect());
            info.put(FIELD_QUESTION, this.getExamsQuestionId());
            info.put(FIELD_OWNER, this.getOwnerId());
            info.put(FIELD_MIME, this.getMime());
            info.put(FIELD_LENGTH, this.getLength());
        }
        return info;
    }


    /**
     * Gives 0 whenever getExamsQuestion yields null, so an answer whose question cannot be loaded
     * grants no rights.
     */
    public int _getRight(Host host, User user) {
        int right = 0;

        ExamsQuestion question = this.getExamsQuestion(host);
        if (question != null) {
            right = question._getRight(host, user);
        }

        return right;
    }

    public void setCorrect(int correct) {
        this.correct = correct;
    }

    public int isCorrect() {
        return this.correct;
    }

    public void setExamsQuestionId(long questionId) {
        this.questionId = questionId;
        // Dropping the cached question makes getExamsQuestion reload it for the new id instead of
        // returning the one loaded for the old id.
        this.question = null;
    }

    public long getExamsQuestionId() {
        return this.questionId;
    }

    public ExamsQuestion getExamsQuestion(Host host) {
        // Only a non-null result stays cached, so a failed lookup is retried on every call.
        if (this.question == null) {
            this.question = ExamsQuestion.GetExamsQuestion(host, this.getExamsQuestionId());
        }
        return this.question;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
        this.owner = null;
    }

    public long getOwnerId() {
        return this.ownerId;
    }

    public User getOwner(Host host) {
        if (this.owner == null) {
            // Same lazy pattern as the question: cached once loaded, and cleared by setOwnerId.
            this.owner = User.GetUser(host, this.getOwnerId());
        }
        return this.owner;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public String getMime() {
        return this.mime;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getLength() {
        return this.length;
    }

    public String getObjectName() {
        return OBJECT;
    }


    public static ExamsAnswer GetExamsAnswer(Host host, long examsanswerId) {
        // An id of 0 counts as no record and returns null before the host is touched.
        if (host == null || examsanswerId == 0) {
            return null;
        }
        ExamsAnswer examsanswer = null;
        TObject object = host.getObject("ExamsAnswer");
        if (object != null) {
            StringHash info = host.getInfo(object, examsanswerId);
            if (info != null) {
                examsanswer = new ExamsAnswer(info);
            }
        }
        return examsanswer;
    }
}
