/*
 * Handles answer records for one parent question at a time. The question is resolved from the
 * answer being edited or, failing that, from the exams_question_id request parameter, and is then
 * cached. It drives the rights (through its library's read and write checks), the question id
 * pre-filled on new answers, the filter used to list answers, and the duplicate-name check that
 * runs before the base validation.
 */
package com.cybefen.exams;

import java.io.InputStream;

import net.tekinfo.database.Condition;
import net.tekinfo.object.BlobRecord;
import net.tekinfo.object.ObjectOp;
import net.tekinfo.object.ObjectStructure;
import net.tekinfo.object.TObject;
import net.tekinfo.system.Host;
import net.tekinfo.system.MessageListener;
import net.tekinfo.system.User;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

public class ExamsAnswerOp extends ObjectOp {

    private ExamsQuestion question;

    public ExamsAnswerOp(Host server) {
        super(server);
    }

    public ExamsAnswerOp(String loginToken, String clientIP, MessageListener messageListener) {
        super(loginToken, clientIP, messageListener);
    }

    public ExamsAnswerOp(String loginToken, String clientIP, StringHash parameters, MessageListener messageListener) {
        super(loginToken, clientIP, parameters, messageListener);
    }


    /**
     * Rights come from the library that owns this answer's question: read access ORs in 0x21 and
     * write access ORs in 0x44, so a user with both gets 0x65. With no user, question or library
     * the result is 0.
     */
    protected int _getRight() {
        int right = 0;

        User user = this.getUser();
        if (user != null) {
            ExamsQuestion question = this.getExamsQuestion();
            if (question != null) {
                ExamsLibrary library = question.getExamsLibrary(this.getHost());
                if (library != null) {
                    if (library.haveReadRight(this.getHost(), user)) {
                        right |= 0x21;
                    }
                    if (library.haveWriteRight(this.getHost(), user)) {
                        right |= 0x44;

                    }
                }
            }

        }

        return right;
    }

    /**
     * Pre-fills a new answer with the current question's id so it is attached to that question.
     */
    public StringHash getInitInfo() {
        StringHash info = super.getInitInfo();
        if (info != null) {
            ExamsQuestion question = this.getExamsQuestion();
            if (question != null) {
                info.put(ExamsAnswer.FIELD_QUESTION, question.getId());
            }

        }
        return info;
    }


    public StringHash checkInfo(StringHash oldInfo, StringHash newInfo, boolean addNew) {
        if (newInfo == null) {
            return newInfo;
        }
        // The name check runs first; if it fails, the update is rejected by returning null and the
        // base validation is skipped.
        boolean checkOK = this.checkName(oldInfo, newInfo, addNew);

        if (checkOK) {
            newInfo = super.checkInfo(oldInfo, newInfo, addNew);
        } else {
            newInfo = null;
        }
        return newInfo;
    }

    private boolean checkName(StringHash oldInfo, StringHash newInfo, boolean addNew) {
        String examsAnswerName = this.getInfoValue(ExamsAnswer.FIELD_NAME, newInfo, oldInfo);
        // Null or empty names skip the check, so any number of unnamed answers may share a
        // question.
        if (examsAnswerName != null && !examsAnswerName.isEmpty()) {
            Condition cond = new Condition();
            cond.add(ExamsAnswer.FIELD_NAME, examsAnswerName);
            long questionId = DataUtility.StringToLong(this.getInfoValue(ExamsAnswer.FIELD_QUESTION, newInfo, oldInfo));
            // Names only have to be unique within one question; the same name under another
            // question id does not match.
            cond.add(ExamsAnswer.FIELD_QUESTION, questionId);
            if (!addNew) {
                // exclude the edited answer itself
                cond.add(ExamsAnswer.FIELD_ID, this.getObjectId(), 10);
            }

            // Any match, for example a total of 1 for a second answer with the same name under the
            // same question, reports a field error and blocks the save.
            int total = this.getHost().getTotalRecords(this.getObject(), cond);
            if (total > 0) {
                this.foregroundMessage(this.getFieldErrorString(ExamsAnswer.FIELD_NAME, this.getLocaleString("message.sameValue.exists")));
                return false;
            }
        }

        return true;
    }


    public Condition getObjectCondition(TObject object, StringHash para) {
        Condition cond = new Condition();
        ExamsQuestion question = this.getExamsQuestion();
        if (question != null) {
            cond.add(ExamsAnswer.FIELD_QUESTION, question.getId());
        } else {
            cond.add(ExamsAnswer.FIELD_ID, 0L);
        }

        return cond;
    }


    public boolean setContent(InputStream in, boolean compressed) {
        return true;
    }

    public BlobRecord[] getContent(long objectId, StringHash objectInfo) {
        return null;
    }

    public ObjectStructure getStructure(StringHash info) {
        return getExamsAnswer(info);
    }

    public ExamsAnswer getExamsAnswer(StringHash info) {
        if (info != null) {
            return new ExamsAnswer(info);
        }
        return null;
    }


    public String getObjectName() {
        return ExamsAnswer.OBJECT;
    }


    /**
     * Resolution order is the cached value, then the current object's info, then the request
     * parameter. A null result is not cached, so later calls try again.
     */
    private ExamsQuestion getExamsQuestion() {
        if (this.question != null) {
            return this.question;
        }
        ExamsAnswer answer = this.getExamsAnswer(this.getObjectInfo());

        if (answer != null) {
            this.question = answer.getExamsQuestion(this.getHost());
        } else {
            long questionId = DataUtility.StringToLong(this.getParameterValue("exams_question_id"));
            if (questionId != 0) {
                this.question = ExamsQuestion.GetExamsQuestion(this.getHost(), questionId);
            }
        }

        return this.question;
    }
}
