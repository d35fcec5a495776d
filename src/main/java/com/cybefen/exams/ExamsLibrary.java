/*
 * Holds one question-library record and decides who may read or write it. As with the answer
 * record, setInfo parses the StringHash map into typed fields and getInfo writes them back.
 * Catalog, group and owner are looked up from the Host on first use and cached until their key is
 * set again. Read access depends on whether the library has a group: group libraries consult the
 * user's Member record and the read level, while personal ones use only the read level and the
 * customer-service role. _getRight folds the read and write checks into a bit mask.
 */
package com.cybefen.exams;

import com.cybefen.group.Group;
import com.cybefen.group.Member;

import net.tekinfo.classification.ObjectCatalog;
import net.tekinfo.object.ObjectStructure;
import net.tekinfo.object.TObject;
import net.tekinfo.system.Host;
import net.tekinfo.system.User;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

public class ExamsLibrary extends ObjectStructure {
    public static final String OBJECT = "ExamsLibrary";
    public static final String FIELD_ID = "exams_library_id";
    public static final String FIELD_CODE = "exams_library_code";
    public static final String FIELD_NAME = "exams_library_name";
    public static final String FIELD_CATALOG = "exams_library_catalog";
    public static final String FIELD_TAGS = "exams_library_tags";
    public static final String FIELD_GRADE = "exams_library_grade";
    public static final String FIELD_READ = "exams_library_read";
    /**
     * The read levels are matched by exact equality in the is...Read methods, so a stored value
     * that is none of these four, such as 0 or a sum like 5, fails every level test.
     */
    public static final int READ_ADMIN = 1; //only administrator and editor
    public static final int READ_MEMBER = 4; //only normal member includes administrator, editor and normal member
    public static final int READ_USER = 16; //only login user includes administrator, editor, normal member and normal user
    public static final int READ_ANONYMOUS = 64; //also anonymous user
    public static final String FIELD_WRITE = "exams_library_write";
    /**
     * The write levels are stored and exposed through is...Write, but haveWriteRight decides from
     * group membership and role, not from this field.
     */
    public static final int WRITE_ADMIN = 1;
    public static final int WRITE_MEMBER = 4;
    public static final int WRITE_USER = 8;

    public static final String FIELD_GROUP = "exams_library_group";
    public static final String FIELD_OWNER = "exams_library_owner";
    public static final String FIELD_END = "exams_library_end";

    private String catalogCode;
    private ObjectCatalog catalog;
    private String tags;
    private int grade;
    private int read;
    private int write;
    private long groupId;
    private Group group;
    private long ownerId;
    private User owner;
    private long end;

    public ExamsLibrary(StringHash info) {
        super(info);
    }


    public void setInfo(StringHash info) {
        super.setInfo(info);
        if (info == null) {
            return;
        }
        this.setCatalogCode(info.get(ExamsLibrary.FIELD_CATALOG));
        this.setTags(info.get(ExamsLibrary.FIELD_TAGS));
        this.setGrade(DataUtility.StringToInt(info.get(ExamsLibrary.FIELD_GRADE)));
        this.setRead(DataUtility.StringToInt(info.get(ExamsLibrary.FIELD_READ)));
        this.setWrite(DataUtility.StringToInt(info.get(ExamsLibrary.FIELD_WRITE)));
        this.setGroupId(DataUtility.StringToLong(info.get(ExamsLibrary.FIELD_GROUP)));
        this.setOwnerId(DataUtility.StringToLong(info.get(ExamsLibrary.FIELD_OWNER)));
        this.setEnd(DataUtility.StringToLong(info.get(ExamsLibrary.FIELD_END)));
    }

    public StringHash getInfo() {
        StringHash info = super.getInfo();
        if (info != null) {
            info.put(ExamsLibrary.FIELD_CATALOG, this.getCatalogCode());
            info.put(ExamsLibrary.FIELD_TAGS, this.getTags());
            info.put(ExamsLibrary.FIELD_GRADE, this.getGrade());
            info.put(ExamsLibrary.FIELD_READ, this.getRead());
            info.put(ExamsLibrary.FIELD_WRITE, this.getWrite());
            info.put(ExamsLibrary.FIELD_GROUP, this.getGroupId());
            info.put(ExamsLibrary.FIELD_OWNER, this.getOwnerId());
            info.put(ExamsLibrary.FIELD_END, this.getEnd());
        }
        return info;
    }


    /**
     * Read ORs in bit 2 and write ORs in 0x18, so a user with both gets 0x1A and a user with
     * neither gets 0.
     */
    public int _getRight(Host host, User user) {
        int right = 0;

        if (this.haveReadRight(host, user)) {
            right |= 2;
        }

        if (this.haveWriteRight(host, user)) {
            right |= 0x18;
        }

        return right;
    }

    public boolean haveReadRight(Host host, User user) {

        boolean isAllow = false;

        // When getGroup yields null the library is treated as a personal repository and the outer
        // else branch applies.
        Group group = this.getGroup(host);
        if (group != null) {
            // Null users and users failing isNormalUser fall through to the anonymous branch
            // below.
            if (user != null && user.isNormalUser(host)) {
                // This role check comes before the group-state test, so the customer-service role
                // reads a group library whatever its read level or group state.
                if (user.isCustomerServiceRole()) {
                    //System administrator
                    isAllow = true;
                } else if (group.isNormalGroup()) {
                    if (this.isAdminRead()) {//only administrator and editor
                        Member member = Member.GetMember(host, user.getId(), group.getId());
                        // The admin level needs a normal membership plus audit rights; a missing
                        // Member record denies access.
                        if (member != null && member.isNormalMember() && member.haveAuditMemberRight()) {
                            isAllow = true;
                        }
                    } else if (this.isMemberRead()) { //administrator, editor and  normal member
                        Member member = Member.GetMember(host, user.getId(), group.getId());
                        if (member != null && member.isNormalMember()) {
                            isAllow = true;
                        }
                    } else if (this.isUserRead() || this.isAnonymousRead()) { //login user
                        isAllow = true;
                    }
                }
            } else {  //anonymous user
                // Anonymous visitors need both a normal group and the anonymous level, so
                // user-level libraries stay closed to them.
                if (group.isNormalGroup() && this.isAnonymousRead()) {
                    isAllow = true;
                }
            }
        } else {  //personal repository
            // Without a group, the admin and member levels admit only the customer-service role.
            // Otherwise logged-in users need the user or anonymous level, and others need the
            // anonymous level.
            if (user != null && user.isNormalUser(host)) {  //login user
                if (user.isCustomerServiceRole()) {
                    //System administrator
                    isAllow = true;
                } else if (this.isUserRead() || this.isAnonymousRead()) { //login user
                    isAllow = true;
                }
            } else {  //anonymous user
                if (this.isAnonymousRead()) {
                    isAllow = true;
                }
            }
        }

        return isAllow;
    }


    public boolean haveWriteRight(Host host, User user) {

        boolean isAllow = false;

        // Writing requires a logged-in normal user, so null or non-normal users are refused in
        // every case.
        if (user != null && user.isNormalUser(host)) {
            Group group = this.getGroup(host);
            if (group != null) {

                if (group.isNormalGroup()) {
                    Member member = Member.GetMember(host, user.getId(), group.getId());
                    // The customer-service role is not checked on this path, so in a group, write
                    // needs a normal group plus a normal membership with audit rights.
                    if (member != null && member.isNormalMember() && member.haveAuditMemberRight()) {   //only normal member includes administrator and editor
                        isAllow = true;
                    }
                }

            } else {

                // Personal libraries are writable only by the customer-service role; the owner id
                // is not consulted.
                if (user.isCustomerServiceRole()) {
                    //System administrator
                    isAllow = true;
                }
            }
        }

        return isAllow;
    }


    public void setCatalogCode(String code) {
        this.catalogCode = code;
        this.catalog = null;
    }

    public String getCatalogCode() {
        return this.catalogCode;
    }

    public ObjectCatalog getCatalog(Host host) {
        if (this.catalog == null) {
            // The lookup is keyed by catalog code, object name and owner id, but only
            // setCatalogCode clears this cache.
            this.catalog = ObjectCatalog.GetCatalog(host, this.getCatalogCode(), this.getObjectName(), this.getOwnerId());
        }

        return this.catalog;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getTags() {
        return this.tags;
    }


    public void setGrade(int grade) {
        this.grade = grade;
    }

    public int getGrade() {
        return this.grade;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getRead() {
        return this.read;
    }

    public boolean isAdminRead() {
        if (this.getRead() == ExamsLibrary.READ_ADMIN) {
            return true;
        }
        return false;
    }

    public boolean isMemberRead() {
        if (this.getRead() == ExamsLibrary.READ_MEMBER) {
            return true;
        }
        return false;
    }

    public boolean isUserRead() {
        if (this.getRead() == ExamsLibrary.READ_USER) {
            return true;
        }
        return false;
    }

    public boolean isAnonymousRead() {
        if (this.getRead() == ExamsLibrary.READ_ANONYMOUS) {
            return true;
        }
        return false;
    }


    public void setWrite(int write) {
        this.write = write;
    }

    public int getWrite() {
        return this.write;
    }

    public boolean isAdminWrite() {
        if (this.getWrite() == ExamsLibrary.WRITE_ADMIN) {
            return true;
        }
        return false;
    }

    public boolean isMemberWrite() {
        if (this.getWrite() == ExamsLibrary.WRITE_MEMBER) {
            return true;
        }
        return false;
    }

    public boolean isUserWrite() {
        if (this.getWrite() == ExamsLibrary.WRITE_USER) {
            return true;
        }
        return false;
    }


    public void setGroupId(long groupId) {
        this.groupId = groupId;
        this.group = null;
    }


    public long getGroupId() {
        return this.groupId;
    }


    public Group getGroup(Host host) {
        if (this.group == null) {
            this.group = Group.GetGroup(host, this.getGroupId());
        }
        return this.group;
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
            this.owner = User.GetUser(host, this.getOwnerId());
        }
        return this.owner;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getEnd() {
        return this.end;
    }


    public boolean isStoped(Host host, long now) {
        // An end of 0 means no end date. Otherwise the library is stopped once now reaches end:
        // with end 1000 it is stopped at now 1000 but not at 999.
        if (this.getEnd() != 0 && this.getEnd() <= now) {
            return true;
        }
        return false;
    }


    public String getObjectName() {
        return OBJECT;
    }


    public static ExamsLibrary GetExamsLibrary(Host host, long examslibraryId) {
        // A null host or id 0 returns null without any lookup.
        if (host == null || examslibraryId == 0) {
            return null;
        }
        ExamsLibrary examslibrary = null;
        TObject object = host.getObject(ExamsLibrary.OBJECT);
        if (object != null) {
            StringHash info = host.getInfo(object, examslibraryId);
            // A null info map means no stored record, and null is returned.
            if (info != null) {
                examslibrary = new ExamsLibrary(info);
            }
        }
        return examslibrary;
    }
}
