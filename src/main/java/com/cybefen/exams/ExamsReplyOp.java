/*
 * Handles operations on exam answers within a session, deciding what the current user may do and
 * preparing new answer records. The target paper is found once and cached. It comes from the
 * answer already being operated on or, failing that, from the exams_paper_id request parameter.
 * Both _getRight and getInitInfo depend on that lookup.
 */
package com.cybefen.exams;

import net.tekinfo.object.ObjectOp;
import net.tekinfo.object.ObjectStructure;
import net.tekinfo.system.Host;
import net.tekinfo.system.MessageListener;
import net.tekinfo.system.Right;
import net.tekinfo.system.User;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

/**
 * 考试回复
 *
 */
public class ExamsReplyOp extends ObjectOp {

    /** 考卷 */
    private ExamsPaper paper;

    /**
     * 考试回复
     * @param host 房主
     */
    public ExamsReplyOp(Host host) {
        super(host);
    }

    /**
     * 考试回复
     * @param sessionCode 会话令牌
     * @param address 客户端地址
     * @param messageListener 消息侦听
     */
    public ExamsReplyOp(String sessionCode, String address, MessageListener messageListener) {
        super(sessionCode, address, messageListener);
    }

    /**
     * 考试回复
     * @param sessionCode 会话令牌
     * @param address 客户端地址
     * @param parameters 参数
     * @param messageListener 消息侦听
     */
    public ExamsReplyOp(String sessionCode, String address, StringHash parameters, MessageListener messageListener) {
        super(sessionCode, address, parameters, messageListener);
    }

    /**
     * 获取操作权限
     * @return 权限
     */
    protected int _getRight() {
        // A normal user gets the 1 bit, and the 4 bit is added only when the resolved paper grants
        // that user create rights. For example, a normal user on such a paper gets 5, and a user
        // who is not normal gets 0 without any paper lookup.
        int right = 0;
        User user = getUser();
        if (user != null && user.isNormalUser(getHost())) {
            right |= 1;
            ExamsPaper paper = getExamsPaper();
            if (paper != null && Right.IsCanCreate(paper._getRight(getHost(), user))) {
                right |= 4;
            }
        }
        return right;
    }

    /**
     * 初始化属性
     * @return 属性
     */
    public StringHash getInitInfo() {
        // Pre-fills a new answer with the id of the resolved paper so it is linked to that paper;
        // without a paper the field is left out.
        StringHash info = super.getInitInfo();
        if (info != null) {
            ExamsPaper examsPaper = getExamsPaper();
            if (examsPaper != null) {
                info.put(ExamsReply.FIELD_PAPER, examsPaper.getId());
            }
        }
        return info;
    }

    /**
     * 获取对象
     * @param info 属性
     * @return 对象
     */
    public ObjectStructure getStructure(StringHash info) {
        return getExamsReply(info);
    }
    
    /**
     * 获取考试回复
     * @param info 属性
     * @return 考试回复
     */
    public ExamsReply getExamsReply(StringHash info) {
        // Returns null for null info instead of building an empty reply.
        if (info != null) {
            return new ExamsReply(info);
        }
        return null;
    }
    
    /**
     * 获取考卷
     * @return 考卷
     */
    private ExamsPaper getExamsPaper() {
        // Only a found paper is cached; when none is found the lookups run again on the next call.
        if (paper != null) {
            return paper;
        }
        ExamsReply examsReply = getExamsReply(getObjectInfo());
        if (examsReply != null) {
            paper = examsReply.getPaper(getHost());
        } else {
            // Used when there is no current answer, such as when one is being created; an id that
            // parses to 0 leaves paper null.
            long paperId = DataUtility.StringToLong(getParameterValue("exams_paper_id"));
            if (paperId != 0L) {
                paper = ExamsPaper.GetExamsPaper(getHost(), paperId);
            }
        }
        return paper;
    }

    /**
     * 获取对象名称
     * @return 对象名称
     */
    public String getObjectName() {
        return ExamsReply.OBJECT;
    }

}
