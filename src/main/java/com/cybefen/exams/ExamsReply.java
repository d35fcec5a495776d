/*
 * Holds one answer record for an exam, read from and written back to a string map under the
 * exams_reply_* keys. It carries a score, a status, an answer-type code and the ids of its
 * question and paper. setInfo parses the map into typed fields and getInfo writes them back under
 * the same keys, so the two must be changed together when a field is added. The question and paper
 * are loaded lazily from the host by id and cached, and changing either id through its setter
 * drops the cached object. Access rights are taken from the owning paper, so _getRight needs a
 * paper id that resolves.
 */
package com.cybefen.exams;

import net.tekinfo.object.ObjectStructure;
import net.tekinfo.object.TObject;
import net.tekinfo.system.Host;
import net.tekinfo.system.Right;
import net.tekinfo.system.User;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

/**
 * 考试回复
 * 
 */
public class ExamsReply extends ObjectStructure {

    /** OBJECT=ExamsReply */
    public static final String OBJECT = "ExamsReply";
    /** 编号 */
    public static final String FIELD_ID = "exams_reply_id";
    /** 编码 */
    public static final String FIELD_CODE = "exams_reply_code";
    /** 名称 */
    public static final String FIELD_NAME = "exams_reply_name";
    /** 分数 */
    public static final String FIELD_SCORE = "exams_reply_score";
    /** 状态 */
    public static final String FIELD_STATUS = "exams_reply_status";
    /** 禁止 */
    public static final int STATUS_FORBID = -1;
    /** 申请 */
    public static final int STATUS_APPLY = 0;
    /** 提交 */
    public static final int STATUS_SUBMIT = 1;
    /** 完成 */
    public static final int STATUS_FINISH = 2;
    /** 类型 */
    public static final String FIELD_TYPE = "exams_reply_type";
    /** 单选 */
    public static final int TYPE_SINGLE = 1 << 1;
    /** 多选 */
    public static final int TYPE_MULTIPLE = 1 << 2;
    /** 填空 */
    public static final int TYPE_FILLBLANKS = 1 << 3;
    /** 作文 */
    public static final int TYPE_COMPOSITION = 1 << 5;
    /** 考题 */
    public static final String FIELD_QUESTION = "exams_reply_question";
    /** 考卷 */
    public static final String FIELD_PAPER = "exams_reply_paper";

    /** 分数 */
    private int score;
    /** 状态 */
    private int status;
    /** 类型 */
    private int type;
    /** 考题编号 */
    private long questionId;
    /** 考题 */
    private ExamsQuestion question;
    /** 考卷编号 */
    private long paperId;
    /** 考卷 */
    private ExamsPaper paper;

    /**
     * 考试回复
     * @param info 属性
     */
    public ExamsReply(StringHash info) {
        super(info);
    }

    /**
     * 设置属性
     * @param info 属性
     */
    public void setInfo(StringHash info) {
        super.setInfo(info);
        // With null info the typed fields below are left as they were.
        if (info == null) {
            return;
        }
        // Each value is stored as text in the map and parsed here; setQuestionId and setPaperId
        // also clear the cached question and paper, so objects tied to the old ids are dropped.
        setScore(DataUtility.StringToInt(info.get(FIELD_SCORE)));
        setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
        setType(DataUtility.StringToInt(info.get(FIELD_TYPE)));
        setQuestionId(DataUtility.StringToLong(info.get(FIELD_QUESTION)));
        setPaperId(DataUtility.StringToLong(info.get(FIELD_PAPER)));
    }

    /**
     * 获取属性
     * @return 属性
     */
    public StringHash getInfo() {
        // Adds the typed fields to whatever map the parent builds; if the parent returns null,
        // null is returned unchanged.
        StringHash info = super.getInfo();
        if (info != null) {
            info.put(FIELD_SCORE, getScore());
            info.put(FIELD_STATUS, getStatus());
            info.put(FIELD_TYPE, getType());
            info.put(FIELD_QUESTION, getQuestionId());
            info.put(FIELD_PAPER, getPaperId());
        }
        return info;
    }
    
    /**
     * 获取操作权限
     * @param host 房主
     * @param user 当前用户
     * @return 权限
     */
    public int _getRight(Host host, User user) {
        // Starts from no rights, so a reply whose paper cannot be resolved gets 0.
        int right = 0;
        ExamsPaper paper = getExamsPaper(host);
        if (paper != null) {
            // The reply takes the paper's rights for this user, and whenever those allow reading
            // the 8 bit is added as well.
            right = paper._getRight(host, user);
            if (Right.IsCanRead(right)) {
                right |= 8;
            }
        }
        return right;
    }
    
    /**
     * 获取考卷
     * @param host 房主
     * @return 考卷
     */
    public ExamsPaper getExamsPaper(Host host) {
        // Loads the paper by id on first use and keeps it in the same field that getPaper uses, so
        // both methods return the same object until setPaperId clears it; a null result is not
        // kept, so a missing paper is looked up again on each call.
        if (paper == null) {
            paper = ExamsPaper.GetExamsPaper(host, getPaperId());
        }
        return paper;
    }

    /**
     * 分数
     * @param score 分数
     */
    public void setScore(int score) {
        this.score = score;
    }

    /**
     * 分数
     * @return 分数
     */
    public int getScore() {
        return this.score;
    }

    /**
     * 类型
     * @param type 类型
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * 类型
     * @return 类型
     */
    public int getType() {
        return this.type;
    }

    /**
     * 状态
     * @param status 状态
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * 状态
     * @return 状态
     */
    public int getStatus() {
        return this.status;
    }

    /**
     * 是否为禁止
     * @return true为禁止,false为否
     */
    public boolean isForbidStatus() {
        // Status values are matched exactly, so only -1, 0, 1 and 2 satisfy one of these four
        // checks.
        if (getStatus() == STATUS_FORBID) {
            return true;
        }
        return false;
    }

    /**
     * 是否为申请
     * @return true为申请,false为否
     */
    public boolean isApplyStatus() {
        if (getStatus() == STATUS_APPLY) {
            return true;
        }
        return false;
    }

    /**
     * 是否为提交
     * @return true为提交,false为否
     */
    public boolean isSubmitStatus() {
        if (getStatus() == STATUS_SUBMIT) {
            return true;
        }
        return false;
    }

    /**
     * 是否为完成
     * @return true为完成,false为否
     */
    public boolean isFinishStatus() {
        if (getStatus() == STATUS_FINISH) {
            return true;
        }
        return false;
    }

    /**
     * 考题编号
     * @param questionId 考题编号
     */
    public void setQuestionId(long questionId) {
        this.questionId = questionId;
        // Clears the cached question so getQuestion fetches the one for the new id.
        this.question = null;
    }

    /**
     * 考题编号
     * @return 考题编号
     */
    public long getQuestionId() {
        return this.questionId;
    }

    /**
     * 获取考题
     * @param host 房主
     * @return 考题
     */
    public ExamsQuestion getQuestion(Host host) {
        // A null lookup result is not kept, so it is retried on the next call.
        if (question == null) {
            question = ExamsQuestion.GetExamsQuestion(host, getQuestionId());
        }
        return question;
    }

    /**
     * 考卷编号
     * @param paperId 考卷编号
     */
    public void setPaperId(long paperId) {
        this.paperId = paperId;
        this.paper = null;
    }

    /**
     * 考卷编号
     * @return 考卷编号
     */
    public long getPaperId() {
        return this.paperId;
    }

    /**
     * 获取考卷
     * @param host 房主
     * @return 考卷
     */
    public ExamsPaper getPaper(Host host) {
        if (paper == null) {
            paper = ExamsPaper.GetExamsPaper(host, getPaperId());
        }
        return paper;
    }

    /**
     * 获取对象名称
     * @return 对象名称
     */
    public String getObjectName() {
        return OBJECT;
    }

    /**
     * 获取考试回复
     * @param host 房主
     * @param examsReplyId 编号
     * @return 考试回复
     */
    public static ExamsReply GetExamsReply(Host host, long examsReplyId) {
        // Id 0 is treated as no reply and returns null without touching the host; null is also
        // returned when the ExamsReply object type is not registered or no record has this id.
        if (host == null || examsReplyId == 0L) {
            return null;
        }
        ExamsReply examsReply = null;
        TObject object = host.getObject(OBJECT);
        if (object != null) {
            StringHash info = host.getInfo(object, examsReplyId);
            if (info != null) {
                examsReply = new ExamsReply(info);
            }
        }
        return examsReply;
    }

}
