/*
 * Represents an exam definition stored as a string map under the exams_test_* keys. It holds
 * catalog, tags, grade, score, level, modes for reading, writing and taking, time fields, status,
 * scoring method, owning group and owner. setInfo parses the map into typed fields and getInfo
 * writes them back under the same keys, so both must change together. _getRight combines three
 * private checks that look up the owning group and the user's membership through the host, and the
 * exam check also counts the user's existing papers for this test. Group, owner and catalog are
 * loaded lazily and cached until the setter of their key changes it.
 */
package com.cybefen.exams;

import com.cybefen.group.Group;
import com.cybefen.group.Member;

import net.tekinfo.classification.ObjectCatalog;
import net.tekinfo.database.Condition;
import net.tekinfo.object.ObjectStructure;
import net.tekinfo.object.TObject;
import net.tekinfo.system.Host;
import net.tekinfo.system.User;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

/**
 * 考试
 * 
 */
public class ExamsTest extends ObjectStructure {

    /** OBJECT=ExamsTest */
    public static final String OBJECT = "ExamsTest";
    /** 编号 */
    public static final String FIELD_ID = "exams_test_id";
    /** 编码 */
    public static final String FIELD_CODE = "exams_test_code";
    /** 名称 */
    public static final String FIELD_NAME = "exams_test_name";
    /** 目录 */
    public static final String FIELD_CATALOG = "exams_test_catalog";
    /** 标记 */
    public static final String FIELD_TAGS = "exams_test_tags";
    /** 年级 */
    public static final String FIELD_GRADE = "exams_test_grade";
    /** 分数 */
    public static final String FIELD_SCORE = "exams_test_score";
    /** 层次 */
    public static final String FIELD_LEVEL = "exams_test_level";
    /** 可读 */
    public static final String FIELD_READ = "exams_test_read";
    /** 系统 */
    public static final int READ_SYSTEM = 0;
    /** 管理 */
    public static final int READ_ADMIN = 1;
    /** 成员 */
    public static final int READ_MEMBER = 1 << 2;
    /** 登录 */
    public static final int READ_USER = 1 << 3;
    /** 任意 */
    public static final int READ_ANONYMOUS = 1 << 4;
    /** 可写 */
    public static final String FIELD_WRITE = "exams_test_write";
    /** 创建 */
    public static final int WRITE_CREATOR = 1 << 0;
    /** 管理 */
    public static final int WRITE_ADMIN = 1 << 1;
    /** 成员 */
    public static final int WRITE_MEMBER = 1 << 2;
    /** 可考 */
    public static final String FIELD_EXAM = "exams_test_exam";
    /** 审核 */
    public static final int EXAM_AUDIT = 1 << 0;
    /** 管理 */
    public static final int EXAM_ADMIN = 1 << 1;
    /** 成员 */
    public static final int EXAM_MEMBER = 1 << 2;
    /** 登录 */
    public static final int EXAM_USER = 1 << 3;
    /** 开始 */
    public static final String FIELD_START = "exams_test_start";
    /** 结束 */
    public static final String FIELD_END = "exams_test_end";
    /** 期限 */
    public static final String FIELD_DURATION = "exams_test_duration";
    /** 状态 */
    public static final String FIELD_STATUS = "exams_test_status";
    /** 停止 */
    public static final int STATUS_STOP = -1;
    /** 准备 */
    public static final int STATUS_PREPARE = 0;
    /** 发布 */
    public static final int STATUS_PUBLISH = 1;
    /** 方式 */
    public static final String FIELD_METHOD = "exams_test_method";
    /** 一次 */
    public static final int METHOD_ONCE = 1 << 0;
    /** 最后成绩 */
    public static final int METHOD_LASTSCORE = 1 << 1;
    /** 最高成绩 */
    public static final int METHOD_HIGHSCORE = 1 << 2;
    /** 所属机构 */
    public static final String FIELD_GROUP = "exams_test_group";
    /** 出题人 */
    public static final String FIELD_OWNER = "exams_test_owner";
    /** 概述 */
    public static final String FIELD_SUMMARY = "exams_test_summary";

    /** 目录 */
    private String catalogCode;
    /** 目录 */
    private ObjectCatalog catalog;
    /** 标记 */
    private String tags;
    /** 年级 */
    private int grade;
    /** 分数 */
    private int score;
    /** 层次 */
    private String level;
    /** 可读 */
    private int read;
    /** 可写 */
    private int write;
    /** 可考 */
    private int exam;
    /** 开始 */
    private long start;
    /** 结束 */
    private long end;
    /** 期限 */
    private long duration;
    /** 摘要 */
    private String summary;
    /** 状态 */
    private int status;
    /** 方式 */
    private int method;
    /** 所属机构 */
    private long groupId;
    /** 所属机构 */
    private Group group;
    /** 出题人 */
    private long ownerId;
    /** 出题人 */
    private User owner;
    /** 参数 */
    private ExamsTestOption option;

    /**
     * 考试
     * @param info 属性
     */
    public ExamsTest(StringHash info) {
        super(info);
    }

    /**
     * 设置属性
     * @param info 属性
     */
    public void setInfo(StringHash info) {
        super.setInfo(info);
        // With null info the typed fields keep their previous values.
        if (info == null) {
            return;
        }
        // Text fields are copied as they are and numeric ones are parsed from their text; the code
        // and id setters also clear the cached catalog, group and owner.
        setCatalogCode(info.get(FIELD_CATALOG));
        setTags(info.get(FIELD_TAGS));
        setLevel(info.get(FIELD_LEVEL));
        setSummary(info.get(FIELD_SUMMARY));
        setGrade(DataUtility.StringToInt(info.get(FIELD_GRADE)));
        setScore(DataUtility.StringToInt(info.get(FIELD_SCORE)));
        setRead(DataUtility.StringToInt(info.get(FIELD_READ)));
        setWrite(DataUtility.StringToInt(info.get(FIELD_WRITE)));
        setExam(DataUtility.StringToInt(info.get(FIELD_EXAM)));
        setMethod(DataUtility.StringToInt(info.get(FIELD_METHOD)));
        setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
        setStart(DataUtility.StringToLong(info.get(FIELD_START)));
        setEnd(DataUtility.StringToLong(info.get(FIELD_END)));
        setDuration(DataUtility.StringToLong(info.get(FIELD_DURATION)));
        setGroupId(DataUtility.StringToLong(info.get(FIELD_GROUP)));
        setOwnerId(DataUtility.StringToLong(info.get(FIELD_OWNER)));
    }

    /**
     * 获取属性
     * @return 属性
     */
    public StringHash getInfo() {
        // Adds every typed field to the map built by the parent; a null map from the parent is
        // returned as is.
        StringHash info = super.getInfo();
        if (info != null) {
            info.put(FIELD_CATALOG, getCatalogCode());
            info.put(FIELD_TAGS, getTags());
            info.put(FIELD_LEVEL, getLevel());
            info.put(FIELD_SUMMARY, getSummary());
            info.put(FIELD_GRADE, getGrade());
            info.put(FIELD_SCORE, getScore());
            info.put(FIELD_READ, getRead());
            info.put(FIELD_WRITE, getWrite());
            info.put(FIELD_EXAM, getExam());
            info.put(FIELD_METHOD, getMethod());
            info.put(FIELD_STATUS, getStatus());
            info.put(FIELD_START, getStart());
            info.put(FIELD_END, getEnd());
            info.put(FIELD_DURATION, getDuration());
            info.put(FIELD_GROUP, getGroupId());
            info.put(FIELD_OWNER, getOwnerId());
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
        // Each check adds its own bits: taking the exam gives 4, reading gives 2 and writing gives
        // 0x18 (8 and 16). For example, a group member who may read and take the test but not
        // write gets 6. A null or non-normal user gets 0 and no check runs.
        int right = 0;
        if (user != null && user.isNormalUser(host)) {
            if (haveExamRight(host, user)) {
                right |= 4;
            }
            if (haveReadRight(host, user)) {
                right |= 2;
            }
            if (haveWriteRight(host, user)) {
                right |= 0x18;
            }
        }
        return right;
    }
    
    /**
     * 是否有读权限
     * @param host 房主
     * @param user 用户
     * @return true为是，false为否
     */
    private boolean haveReadRight(Host host, User user) {
        // Only one branch runs, chosen by exact equality on the read value, so a combined value
        // such as READ_MEMBER | READ_USER (12) matches none and, like READ_SYSTEM (0), yields
        // false.
        boolean can = false;
        // Admin-level reading needs a normal membership in a normal owning group plus the
        // audit-member right.
        if (isAdminRead()) {
            Group group = getGroup(host);
            if (group != null && group.isNormalGroup()) {
                Member member = Member.GetMember(host, user.getId(), group.getId());
                if (member != null && member.isNormalMember() && member.haveAuditMemberRight()) {
                    can = true;
                }
            }
        } else if (isMemberRead()) {
            Group group = getGroup(host);
            if (group != null && group.isNormalGroup()) {
                Member member = Member.GetMember(host, user.getId(), group.getId());
                if (member != null && member.isNormalMember()) {
                    can = true;
                }
            }
        } else if (isUserRead() || isAnonymousRead()) {
            can = true;
        }
        return can;
    }
    
    /**
     * 是否有考试权限
     * @param host 房主
     * @param user 用户
     * @return true为是，false为否
     */
    private boolean haveExamRight(Host host, User user) {
        // The first stage decides from the exam mode alone; EXAM_AUDIT and any other value fall
        // through every branch and leave the result false, so the paper count below is skipped.
        boolean can = false;
        // Admin mode requires the user to be an admin member of a normal owning group.
        if (isAdminExam()) {
            Group group = getGroup(host);
            if (group != null && group.isNormalGroup()) {
                Member member = Member.GetMember(host, user.getId(), group.getId());
                if (member != null && member.isAdminMember()) {
                    can = true;
                }
            }
        } else if (isMemberExam()) {
            Group group = getGroup(host);
            if (group != null && group.isNormalGroup()) {
                Member member = Member.GetMember(host, user.getId(), group.getId());
                if (member != null && member.isNormalMember()) {
                    can = true;
                }
            }
        } else if (isUserExam()) {
            can = true;
        }
        if (can) {
            // 只考一次的考试，用户已有相应状态的考卷时不可再考
            can = false;
            // If the ExamsPaper object type is missing, the result stays false even for a user who
            // passed the first stage.
            TObject paperObject = host.getObject("ExamsPaper");
            if (paperObject != null) {
                // Counts papers of this test owned by this user whose status is forbidden,
                // submitted or finished; papers in any other state are not counted.
                Condition condition = new Condition();
                condition.add("exams_paper_test", getId());
                condition.add("exams_paper_owner", user.getId());
                StringBuilder conditionStatus = new StringBuilder();
                conditionStatus.append("exams_paper_status").append("=").append(ExamsPaper.STATUS_FORBID);
                conditionStatus.append(" OR ");
                conditionStatus.append("exams_paper_status").append("=").append(ExamsPaper.STATUS_SUBMIT);
                conditionStatus.append(" OR ");
                conditionStatus.append("exams_paper_status").append("=").append(ExamsPaper.STATUS_FINISH);
                // The three status tests are joined with OR into one raw condition string, added
                // beside the two field matches.
                condition.addCommand(conditionStatus.toString());
                int recordCount = host.getTotalRecords(paperObject, condition);
                // Access is kept when no such paper exists or when the method is anything other
                // than exactly METHOD_ONCE. With METHOD_ONCE and one submitted paper the count is
                // 1 and the user is refused. With METHOD_LASTSCORE the same count still allows
                // another attempt, as does a combined value such as METHOD_ONCE | METHOD_HIGHSCORE
                // (5).
                if (recordCount <= 0 || getMethod() != METHOD_ONCE) {
                    can = true;
                }
            }
        }
        return can;
    }
    
    /**
     * 是否有写权限
     * @param host 房主
     * @param user 用户
     * @return true为是，false为否
     */
    private boolean haveWriteRight(Host host, User user) {
        // As with reading, one branch is chosen by exact equality on the write value, so combined
        // flags or 0 give false.
        boolean can = false;
        if (isCreatorWrite()) {
            // Creator mode compares the stored owner id with the user's id and needs no group
            // lookup.
            if (getOwnerId() == user.getId()) {
                can = true;
            }
        } else if (isAdminWrite()) {
            Group group = getGroup(host);
            if (group != null && group.isNormalGroup()) {
                Member member = Member.GetMember(host, user.getId(), group.getId());
                if (member != null && member.isAdminMember()) {
                    can = true;
                }
            }
        } else if (isMemberWrite()) {
            Group group = getGroup(host);
            if (group != null && group.isNormalGroup()) {
                Member member = Member.GetMember(host, user.getId(), group.getId());
                if (member != null && member.isNormalMember()) {
                    can = true;
                }
            }
        }
        return can;
    }

    /**
     * 目录
     * @param catalogCode 目录
     */
    public void setCatalogCode(String catalogCode) {
        this.catalogCode = catalogCode;
        // Drops the cached catalog so getCatalog resolves the new code.
        this.catalog = null;
    }

    /**
     * 目录
     * @return 目录
     */
    public String getCatalogCode() {
        return this.catalogCode;
    }

    /**
     * 获取目录
     * @param host 房主
     * @return 目录
     */
    public ObjectCatalog getCatalog(Host host) {
        // Resolves the catalog from the code together with this object's name and the owner id;
        // the cache is cleared only by setCatalogCode, not by setOwnerId.
        if (catalog == null) {
            catalog = ObjectCatalog.GetCatalog(host, getCatalogCode(), getObjectName(), getOwnerId());
        }
        return catalog;
    }

    /**
     * 标记
     * @param tags 标记
     */
    public void setTags(String tags) {
        this.tags = tags;
    }

    /**
     * 标记
     * @return 标记
     */
    public String getTags() {
        return this.tags;
    }

    /**
     * 摘要
     * @param summary 摘要
     */
    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * 摘要
     * @return 摘要
     */
    public String getSummary() {
        return this.summary;
    }

    /**
     * 年级
     * @param grade 年级
     */
    public void setGrade(int grade) {
        this.grade = grade;
    }

    /**
     * 年级
     * @return 年级
     */
    public int getGrade() {
        return this.grade;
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
     * 层次
     * @param level 层次
     */
    public void setLevel(String level) {
        this.level = level;
    }

    /**
     * 层次
     * @return 层次
     */
    public String getLevel() {
        return this.level;
    }

    /**
     * 可读
     * @param read 可读
     */
    public void setRead(int read) {
        this.read = read;
    }

    /**
     * 可读
     * @return 可读
     */
    public int getRead() {
        return this.read;
    }

    /**
     * 是否为系统可读
     * @return true为系统可读,false为否
     */
    public boolean isSystemRead() {
        // Read checks compare for equality, not bit membership; READ_SYSTEM is 0, so a test with
        // no read flags set counts as system-readable.
        if (getRead() == READ_SYSTEM) {
            return true;
        }
        return false;
    }

    /**
     * 是否为管理可读
     * @return true为管理可读,false为否
     */
    public boolean isAdminRead() {
        if (getRead() == READ_ADMIN) {
            return true;
        }
        return false;
    }

    /**
     * 是否为成员可读
     * @return true为成员可读,false为否
     */
    public boolean isMemberRead() {
        if (getRead() == READ_MEMBER) {
            return true;
        }
        return false;
    }

    /**
     * 是否为登录可读
     * @return true为登录可读,false为否
     */
    public boolean isUserRead() {
        if (getRead() == READ_USER) {
            return true;
        }
        return false;
    }

    /**
     * 是否为任意可读
     * @return true为任意可读,false为否
     */
    public boolean isAnonymousRead() {
        if (getRead() == READ_ANONYMOUS) {
            return true;
        }
        return false;
    }

    /**
     * 可写
     * @param write 可写
     */
    public void setWrite(int write) {
        this.write = write;
    }

    /**
     * 可写
     * @return 可写
     */
    public int getWrite() {
        return this.write;
    }

    /**
     * 是否为创建可写
     * @return true为创建可写,false为否
     */
    public boolean isCreatorWrite() {
        // Write modes are also matched by equality, so only 1, 2 or 4 satisfy one of these checks.
        if (getWrite() == WRITE_CREATOR) {
            return true;
        }
        return false;
    }

    /**
     * 是否为管理可写
     * @return true为管理可写,false为否
     */
    public boolean isAdminWrite() {
        if (getWrite() == WRITE_ADMIN) {
            return true;
        }
        return false;
    }

    /**
     * 是否为成员可写
     * @return true为成员可写,false为否
     */
    public boolean isMemberWrite() {
        if (getWrite() == WRITE_MEMBER) {
            return true;
        }
        return false;
    }

    /**
     * 可考
     * @param exam 可考
     */
    public void setExam(int exam) {
        this.exam = exam;
    }

    /**
     * 可考
     * @return 可考
     */
    public int getExam() {
        return this.exam;
    }

    /**
     * 方式
     * @param method 方式
     */
    public void setMethod(int method) {
        this.method = method;
    }

    /**
     * 方式
     * @return 方式
     */
    public int getMethod() {
        return this.method;
    }

    /**
     * 是否为审核可考
     * @return true为审核可考,false为否
     */
    public boolean isAuditExam() {
        // haveExamRight does not test this mode, so a test set to EXAM_AUDIT grants no exam right
        // through _getRight.
        if (getExam() == EXAM_AUDIT) {
            return true;
        }
        return false;
    }

    /**
     * 是否为管理可考
     * @return true为管理可考,false为否
     */
    public boolean isAdminExam() {
        if (getExam() == EXAM_ADMIN) {
            return true;
        }
        return false;
    }

    /**
     * 是否为成员可考
     * @return true为成员可考,false为否
     */
    public boolean isMemberExam() {
        if (getExam() == EXAM_MEMBER) {
            return true;
        }
        return false;
    }

    /**
     * 是否为登录可考
     * @return true为登录可考,false为否
     */
    public boolean isUserExam() {
        if (getExam() == EXAM_USER) {
            return true;
        }
        return false;
    }

    /**
     * 开始
     * @param start 开始
     */
    public void setStart(long start) {
        this.start = start;
    }

    /**
     * 开始
     * @return 开始
     */
    public long getStart() {
        return this.start;
    }

    /**
     * 结束
     * @param end 结束
     */
    public void setEnd(long end) {
        this.end = end;
    }

    /**
     * 结束
     * @return 结束
     */
    public long getEnd() {
        return this.end;
    }

    /**
     * 期限
     * @param duration 期限
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * 期限
     * @return 期限
     */
    public long getDuration() {
        return this.duration;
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
     * 是否为停止
     * @return true为停止,false为否
     */
    public boolean isStopStatus() {
        // Status values are matched exactly: -1 stop, 0 prepare, 1 publish.
        if (getStatus() == STATUS_STOP) {
            return true;
        }
        return false;
    }

    /**
     * 是否为准备
     * @return true为准备,false为否
     */
    public boolean isPrepareStatus() {
        if (getStatus() == STATUS_PREPARE) {
            return true;
        }
        return false;
    }

    /**
     * 是否为发布
     * @return true为发布,false为否
     */
    public boolean isPublishStatus() {
        if (getStatus() == STATUS_PUBLISH) {
            return true;
        }
        return false;
    }

    /**
     * 所属机构
     * @param groupId 所属机构
     */
    public void setGroupId(long groupId) {
        this.groupId = groupId;
        // Drops the cached group so the next getGroup loads the group for the new id.
        this.group = null;
    }

    /**
     * 所属机构
     * @return 所属机构
     */
    public long getGroupId() {
        return this.groupId;
    }

    /**
     * 获取所属机构
     * @param host 房主
     * @return 所属机构
     */
    public Group getGroup(Host host) {
        // All three right checks reach the group through this cache; a null result is not kept, so
        // a missing group is looked up again on each call.
        if (group == null) {
            group = Group.GetGroup(host, getGroupId());
        }
        return group;
    }

    /**
     * 出题人
     * @param ownerId 出题人
     */
    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
        // Drops the cached owner so getOwner reloads for the new id; the cached catalog is left as
        // it is.
        this.owner = null;
    }

    /**
     * 出题人
     * @return 出题人
     */
    public long getOwnerId() {
        return this.ownerId;
    }

    /**
     * 获取出题人
     * @param host 房主
     * @return 出题人
     */
    public User getOwner(Host host) {
        if (owner == null) {
            owner = User.GetUser(host, getOwnerId());
        }
        return owner;
    }

    /**
     * 获取对象名称
     * @return 对象名称
     */
    public String getObjectName() {
        return OBJECT;
    }

    /**
     * 获取参数
     * @param host 房主
     * @return 参数
     */
    public ExamsTestOption getExamsTestOption(Host host) {
        // Returns the option already held in the field when one is set; otherwise it is looked up
        // below.
        if (option != null) {
            return option;
        }
        if (host == null) {
            return null;
        }
        TObject optionObject = host.getObject("ObjectOption");
        if (optionObject == null) {
            return null;
        }
        // Looks for at most one ObjectOption record for this test with owner 0 and builds the
        // option from its option_value text; rows from the search are cast to string maps.
        Condition condition = new Condition();
        condition.add("option_objectName", OBJECT);
        condition.add("option_objectId", getId());
        condition.add("option_owner", 0L);
        condition.setCount(1);
        Object[] options = host.search(optionObject, condition);
        if (options != null && options.length > 0 && options[0] != null) {
            return new ExamsTestOption(((StringHash)options[0]).get("option_value"));
        }
        // A null host, a missing ObjectOption type or no matching record gives null.
        return null;
    }
    
    /**
     * 获取考试
     * @param host 房主
     * @param examsTestId 编号
     * @return 考试
     */
    public static ExamsTest GetExamsTest(Host host, long examsTestId) {
        // Id 0 is treated as no test and returns null without touching the host; null also comes
        // back when the ExamsTest type is not registered or no record has this id.
        if (host == null || examsTestId == 0L) {
            return null;
        }
        ExamsTest examsTest = null;
        TObject object = host.getObject(OBJECT);
        if (object != null) {
            StringHash info = host.getInfo(object, examsTestId);
            if (info != null) {
                examsTest = new ExamsTest(info);
            }
        }
        return examsTest;
    }

}
