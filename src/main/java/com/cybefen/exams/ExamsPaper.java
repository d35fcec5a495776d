/*
 * Holds one exam paper record (start, end and submit times, status, result, score, and the ids of
 * its test, owner and auditor) as typed fields mapped to and from a StringHash keyed by the FIELD_
 * constants. setInfo parses each key into its field and getInfo writes them back onto the base
 * class's map, so the two must list the same keys. The linked test, owner and auditor are fetched
 * from the Host on first request and cached, and setting an id clears its cache. GetExamsPaper
 * loads a paper by id, and a paper's access rights come from its linked test.
 */
package com.cybefen.exams;

import net.tekinfo.object.ObjectStructure;
import net.tekinfo.object.TObject;
import net.tekinfo.system.Host;
import net.tekinfo.system.User;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

/**考卷类
 */
public class ExamsPaper extends ObjectStructure {

	public static final String OBJECT="ExamsPaper";
	public static final String FIELD_ID="exams_paper_id";
	public static final String FIELD_CODE="exams_paper_code";
	public static final String FIELD_NAME="exams_paper_name";
	public static final String FIELD_START="exams_paper_start";
	public static final String FIELD_END="exams_paper_end";
	public static final String FIELD_SUBMIT="exams_paper_submit";
	public static final String FIELD_STATUS="exams_paper_status";
	public static final int STATUS_FORBID=-1;//不合格
	public static final int STATUS_BUILDING=0;//正在创建
	public static final int STATUS_READY=1;//可用
	public static final int STATUS_EXAMING=4;//开考
	public static final int STATUS_SUBMIT=5;//交卷
	public static final int STATUS_FINISH=10;//考完
	public static final String FIELD_RESULT="exams_paper_result";
	public static final int RESULT_FINE=4;
	public static final int RESULT_GOOD=3;
	public static final int RESULT_PASS=2;
	public static final int RESULT_FAIL=1;
	public static final String FIELD_SCORE="exams_paper_score";
	public static final String FIELD_TEST="exams_paper_test";
	public static final String FIELD_OWNER="exams_paper_owner";
	public static final String FIELD_AUDITOR="exams_paper_auditor";

	private long start;//考试开始时间
	private long end;//考试结束时间
	private long submit;//考卷交卷时间
	private int status;
	private int result;//考试结果
	private int score;
	private long testId;//考试内容
	/**
	 * Cached test, filled lazily by getExamsTest or getTest and reset to null by setTestId; owner
	 * and auditor follow the same pattern with their own ids.
	 */
	private ExamsTest test;
	private long ownerId;
	private User owner;
	private long auditorId;//创建者，批改者
	private User auditor;

/**构造函数
 */
	public ExamsPaper(StringHash info){
		super(info);
	}
/**设置考卷信息
 */
	public void setInfo(StringHash info){
		// The base class receives the map first, then each typed field is parsed from its key; a
		// null map leaves this class's fields as they were.
		super.setInfo(info);
		if(info==null) return;
		setStart(DataUtility.StringToLong(info.get(FIELD_START)));
		setEnd(DataUtility.StringToLong(info.get(FIELD_END)));
		setSubmit(DataUtility.StringToLong(info.get(FIELD_SUBMIT)));
		setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
		setResult(DataUtility.StringToInt(info.get(FIELD_RESULT)));
		setScore(DataUtility.StringToInt(info.get(FIELD_SCORE)));
		setTestId(DataUtility.StringToLong(info.get(FIELD_TEST)));
		setOwnerId(DataUtility.StringToLong(info.get(FIELD_OWNER)));
		setAuditorId(DataUtility.StringToLong(info.get(FIELD_AUDITOR)));
	}
/**读取考卷信息
 */
	public StringHash getInfo(){
		// Adds this class's fields to the map returned by the base class; if that map is null,
		// null is returned and nothing is added.
		StringHash info=super.getInfo();
		if(info!=null){
			info.put(FIELD_START,getStart());
			info.put(FIELD_END,getEnd());
			info.put(FIELD_SUBMIT,getSubmit());
			info.put(FIELD_STATUS,getStatus());
			info.put(FIELD_RESULT,getResult());
			info.put(FIELD_SCORE,getScore());
			info.put(FIELD_TEST,getTestId());
			info.put(FIELD_OWNER,getOwnerId());
			info.put(FIELD_AUDITOR,getAuditorId());
		}
		return info;
	}
/**-> getRight
 */
	public int _getRight(Host host,User user){
		// A paper has no rights of its own: it returns the linked test's rights for this user, or
		// 0 when getExamsTest returns null.
		int right=0;
		ExamsTest test=getExamsTest(host);
		if(test!=null) right=test._getRight(host,user);
		return right;
	}
/**获取考试测试内容
 */
	public ExamsTest getExamsTest(Host host){
		// Loads once per test id; a null lookup result is not cached, so the lookup runs again on
		// the next call.
		if(test==null) test=ExamsTest.GetExamsTest(host,getTestId());
		return test;
	}
/**设置开考时间#
 */
	public void setStart(long start){
		this.start=start;
	}
/**获取考试开考时间
 */
	public long getStart(){
		return start;
	}
/**设置考试结束时间
 */
	public void setEnd(long end){
		this.end=end;
	}
/**获取考试结束时间
 */
	public long getEnd(){
		return end;
	}
/**设置交卷时间#
 */
	public void setSubmit(long submit){
		this.submit=submit;
	}
/**获取交卷时间
 */
	public long getSubmit(){
		return submit;
	}
/**设置状态
 */
	public void setStatus(int status){
		this.status=status;
	}
/**获取状态
 */
	public int getStatus(){
		return status;
	}
/**设置结果
 */
	public void setResult(int result){
		this.result=result;
	}
/**获取结果状态
 */
	public int getResult(){
		return result;
	}
/**判断是否是不合格状态
 */
	public boolean isForbidStatus(){
		// Each status check tests equality only, so a stored STATUS_SUBMIT or any undefined value
		// makes every one of these checks false.
		if(getStatus()==STATUS_FORBID) return true;
		return false;
	}
/**判断是否是正在建考卷状态
 */
	public boolean isBuildingStatus(){
		if(getStatus()==STATUS_BUILDING) return true;
		return false;
	}
/**判断是否是可用状态
 */
	public boolean isReadyStatus(){
		if(getStatus()==STATUS_READY) return true;
		return false;
	}
/**判断是否是考试中的状态
 */
	public boolean isExamingStatus(){
		if(getStatus()==STATUS_EXAMING) return true;
		return false;
	}
/**判断是否是考完的状态
 */
	public boolean isFinishStatus(){
		if(getStatus()==STATUS_FINISH) return true;
		return false;
	}
/**设置分数
 */
	public void setScore(int score){
		this.score=score;
	}
/**获取成绩
 */
	public int getScore(){
		return score;
	}
/**设置考试ID#
 */
	public void setTestId(long testId){
		this.testId=testId;
		// Clearing the cached test makes the next getExamsTest or getTest call fetch the test for
		// the new id instead of returning the old one.
		test=null;
	}
/**获取考试ID
 */
	public long getTestId(){
		return testId;
	}
/**获取考试测试内容
 */
	public ExamsTest getTest(Host host){
		if(test==null) test=ExamsTest.GetExamsTest(host,getTestId());
		return test;
	}
/**设置考试用户id#
 */
	public void setOwnerId(long ownerId){
		this.ownerId=ownerId;
		// Same cache reset as in setTestId, for the owner user.
		owner=null;
	}
/**获取考试用户id
 */
	public long getOwnerId(){
		return ownerId;
	}
/**获取考试用户
 */
	public User getOwner(Host host){
		if(owner==null) owner=User.GetUser(host,getOwnerId());
		return owner;
	}
/**设置考卷审核者以及创建者id#
 */
	public void setAuditorId(long auditorId){
		this.auditorId=auditorId;
		// Same cache reset, for the auditor user.
		auditor=null;
	}
/**获取审核者id
 */
	public long getAuditorId(){
		return auditorId;
	}
/**获取审核者
 */
	public User getAuditor(Host host){
		if(auditor==null) auditor=User.GetUser(host,getAuditorId());
		return auditor;
	}
/**-> ObjectStructure
 */
	public String getObjectName(){
		return OBJECT;
	}
/**获取exams paper
 */
	public static ExamsPaper GetExamsPaper(Host host,long examsPaperId){
		// Returns null without any lookup for a null host or id 0; otherwise it is also null when
		// the Host has no ExamsPaper object type or no record with that id.
		if(host==null||examsPaperId==0) return null;
		ExamsPaper ep=null;
		TObject examsPaperObject=host.getObject(OBJECT);
		if(examsPaperObject!=null){
			StringHash epInfo=host.getInfo(examsPaperObject,examsPaperId);
			if(epInfo!=null) ep=new ExamsPaper(epInfo);
		}
		return ep;
	}

}
