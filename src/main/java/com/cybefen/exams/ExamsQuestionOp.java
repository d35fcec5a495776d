/*
 * Handles checking, listing and adding exam questions within one question library. The library
 * comes from the current question record or, before a record exists, from the exams_library_id
 * parameter, and is cached for later calls; rights, list filtering and the default library id all
 * use it. Adding a question also adds its answers from numbered request parameters, and if any
 * answer fails, the question and its answers are deleted again. A question's name must be unique
 * within its library.
 */
package com.cybefen.exams;

import com.cybefen.group.Group;
import com.cybefen.group.Member;

import java.io.InputStream;

import net.tekinfo.database.Condition;
import net.tekinfo.database.Table;
import net.tekinfo.object.BlobRecord;
import net.tekinfo.object.ObjectOp;
import net.tekinfo.object.ObjectStructure;
import net.tekinfo.object.TObject;
import net.tekinfo.system.Host;
import net.tekinfo.system.MessageListener;
import net.tekinfo.system.User;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

/**试题处理类
 */
public class ExamsQuestionOp extends ObjectOp {

	public static final String PARA_TESTSELECT="test_select";
	public static final String PARA_TESTID="test_id";

	/**
	 * Set by getExamsLibrary and never cleared in this class, so later calls keep using the first
	 * library found.
	 */
	private ExamsLibrary library;//关联的考试题库

/**构造函数
 */
	public ExamsQuestionOp(Host host){
		super(host);
	}
/**构造函数
 */
	public ExamsQuestionOp(String token,String ip,MessageListener listener){
		super(token,ip,listener);
	}
/**构造函数
 */
	public ExamsQuestionOp(String token,String ip,StringHash parameters,MessageListener listener){
		super(token,ip,parameters,listener);
	}
/**获取试题权限
 */
	protected int _getRight(){
		// Read and write are decided separately and their bits ORed together; with no library the
		// result is 0.
		int right=0;
		ExamsLibrary library=getExamsLibrary();
		if(library!=null){
			if(library.haveReadRight(getHost(),getUser())) right|=0x21;
			if(haveWriteRight(library)) right|=0x44;
		}
		return right;
	}
/**判断写权限
 */
	private boolean haveWriteRight(ExamsLibrary library){
		boolean right=false;
		User user=getUser();
		long now=getHost().currentTimeMillis();
		// Write access needs the library's end time to be in the future and a non-null normal
		// user. The write modes are then tested in the order admin, member, user, and the first
		// mode that is set decides. Example: an admin-write library with a group allows only
		// members with audit-member rights; with no group, only customer-service users; a group
		// that is not normal allows nothing.
		if(library.getEnd()>now&&user!=null&&user.isNormalUser(getHost())){
			if(library.isAdminWrite()){//管理员用户权限
				Group group=library.getGroup(getHost());
				if(group!=null){//群里的群管权限
					if(group.isNormalGroup()){
						Member member=Member.GetMember(getHost(),user.getId(),group.getId());
						if(member!=null&&member.haveAuditMemberRight()) right=true;
					}
				}else if(user.isCustomerServiceRole()){//全局客服权限
					right=true;
				}
			}else if(library.isMemberWrite()){//群成员用户权限
				Group group=library.getGroup(getHost());
				if(group!=null&&group.isNormalGroup()){
					Member member=Member.GetMember(getHost(),user.getId(),group.getId());
					if(member!=null&&member.isNormalMember()) right=true;
				}
			}else if(library.isUserWrite()){//注册用户权限
				Group group=library.getGroup(getHost());
				if(group!=null){
					if(group.isNormalGroup()) right=true;
				}else right=true;
			}
		}
		return right;
	}
/**-> ObjectOp
 */
	public StringHash getInitInfo(){
		StringHash initInfo=super.getInitInfo();
		if(initInfo!=null){
			ExamsLibrary library=getExamsLibrary();
			// Fills in the library id on a new record when a library is known.
			if(library!=null) initInfo.put(ExamsQuestion.FIELD_LIBRARY,library.getId());
		}
		return initInfo;
	}
/**检查试题是否合规
 */
	public StringHash checkInfo(StringHash orgInfo,StringHash info,boolean add){
		if(info!=null){
			// The base class checks run only if the name is unique; otherwise a field error is
			// posted on the name and null is returned to reject the record.
			boolean isOk=checkName(orgInfo,info,add);
			if(isOk) info=super.checkInfo(orgInfo,info,add);
			else{
				foregroundMessage(getFieldErrorString(ExamsQuestion.FIELD_NAME,getLocaleString("message.sameValue.exists")));
				info=null;
			}
		}
		return info;
	}
/**检查名字是否正确
 */
	private boolean checkName(StringHash orgInfo,StringHash info,boolean add){
		String name=getInfoValue(ExamsQuestion.FIELD_NAME,info,orgInfo);
		// An empty name passes here. Uniqueness counts records with the same name and the same
		// library id, so the same name may appear in two libraries.
		if(name==null||name.isEmpty()) return true;
		Condition condition=new Condition();
		condition.add(ExamsQuestion.FIELD_NAME,name);
		long libraryId=DataUtility.StringToLong(getInfoValue(ExamsQuestion.FIELD_LIBRARY,info,orgInfo));
		condition.add(ExamsQuestion.FIELD_LIBRARY,libraryId);
		// On an update the record's own id is excluded, so saving a question without renaming it
		// does not count as a clash.
		if(!add) condition.add(ExamsQuestion.FIELD_ID,getObjectId(),10);//排除自身
		int total=getHost().getTotalRecords(getObject(),condition);
		if(total>0){
			foregroundMessage(getFieldErrorString(ExamsQuestion.FIELD_NAME,getLocaleString("message.sameValue.exists")));
			return false;
		}
		return true;
	}
/**获取测试信息
 */
	public Condition getObjectCondition(TObject object,StringHash parameter){
		Condition condition=new Condition();
		ExamsLibrary library=getExamsLibrary();
		// Without a library, the id=0 condition is used so that the list does not span every
		// library.
		if(library!=null) condition.add(ExamsQuestion.FIELD_LIBRARY,library.getId());
		else condition.add(ExamsQuestion.FIELD_ID,0L);//无效条件
		int select=DataUtility.StringToInt(parameter.get(PARA_TESTSELECT));
		// A test_select of 1 narrows the list to questions not yet attached to the test given by
		// test_id.
		if(select==1){
			long testId=DataUtility.StringToLong(parameter.get(PARA_TESTID));
			String sql=getUnaddQuestionCondition(testId);
			if(sql!=null) condition.addCommand(sql);
		}
		return condition;
	}
/**获取尚未加入指定考试的试题条件
 */
	private String getUnaddQuestionCondition(long testId){
		TObject object=getHost().getObject("ExamsTopic");
		if(object==null) return null;
		Table table=object.getTable();
		if(table==null) return null;
		String tableName=table.getName();
		if(tableName==null||tableName.isEmpty()) return null;
		StringBuilder sb=new StringBuilder();
		sb.append("(");
		// Example: testId 7 and topic table T give "(exams_question_id NOT IN (SELECT
		// exams_topic_question FROM T WHERE (exams_topic_test=7)))". testId is a long, so only its
		// digits are inserted.
		sb.append(ExamsQuestion.FIELD_ID).append(" NOT IN (SELECT ").append("exams_topic_question").append(" FROM ").append(tableName).append(" WHERE (").append("exams_topic_test").append("=").append(testId).append("))");
		sb.append(")");
		return sb.toString();
	}
/**设置内容
 */
	public boolean setContent(InputStream input,boolean tmp){
		// Questions store no content: setContent accepts an upload without reading the stream, and
		// getContent returns no records.
		return true;
	}
/**获取内容
 */
	public BlobRecord[] getContent(long id,StringHash info){
		return null;
	}
/**添加试题信息
 */
	protected long addHostInfo(Host host,StringHash info){
		// The question is added first so its id can be passed to the answers. If adding the
		// answers fails, the answers already added and the question are both deleted and 0 is
		// returned to signal failure.
		long questionId=super.addHostInfo(host,info);
		if(questionId!=0){
			boolean isAdd=addAnswers(host,questionId);
			if(!isAdd){
				removeAnswers(host,questionId);
				removeQuestion(host,questionId);
				questionId=0;
			}
		}
		return questionId;
	}
/**添加答案信息
 */
	private boolean addAnswers(Host host,long questionId){
		boolean isAdd=true;
		// Answers are read from exams_answer_name1, exams_answer_name2 and so on, stopping at the
		// first missing or empty name. Example: names 1 and 2 set, 3 empty and 5 set adds only two
		// answers. Each answer's correct flag is exams_answer_correct with the same number, parsed
		// as an int.
		int i=1;
		while(isAdd){
			String answerName=getParameterValue("exams_answer_name"+i);
			if(answerName==null||answerName.isEmpty()) break;
			ExamsAnswerOp eao=new ExamsAnswerOp(getHost());
			StringHash parameter=new StringHash();
			// Each answer is added through its own ExamsAnswerOp, which gets the new question id
			// as a parameter and shares this op's listener.
			parameter.put(ExamsQuestion.FIELD_ID,questionId);
			eao.setParameters(parameter);
			eao.setListener(getListener());
			eao.setCommand("add");
			StringHash info=new StringHash();
			info.put("exams_answer_name",answerName);
			info.put("exams_answer_correct",DataUtility.StringToInt(getParameterValue("exams_answer_correct"+i)));
			long answerId=eao.addInfo(info);
			// An id of 0 means the answer add failed; returning false here makes addHostInfo roll
			// back.
			if(answerId==0){
				isAdd=false;
				break;
			}
			i++;
		}
		return isAdd;
	}
/**移去答案信息
 */
	private boolean removeAnswers(Host host,long questionId){
		TObject object=host.getObject("ExamsAnswer");
		if(object==null) return false;
		Condition condition=new Condition();
		condition.add("exams_answer_question",questionId);
		// Deletes every answer of the question in a single call.
		return getHost().delete(object,condition);
	}
/**移去试题
 */
	private boolean removeQuestion(Host host,long questionId){
		return getHost().delete(getObject(),questionId,null);
	}
/**-> ObjectOp
 */
	public ObjectStructure getStructure(StringHash info){
		return getExamsQuestion(info);
	}
/**构造试题对象
 */
	public ExamsQuestion getExamsQuestion(StringHash info){
		if(info!=null) return new ExamsQuestion(info);
		return null;
	}
/**-> ObjectOp
 */
	public String getObjectName(){
		return ExamsQuestion.OBJECT;
	}
/**获取考试题库
 */
	private ExamsLibrary getExamsLibrary(){
		if(library!=null) return library;
		// For an existing record the library comes from the question itself; otherwise it comes
		// from the exams_library_id parameter, and a value of 0 leaves it null.
		ExamsQuestion question=getExamsQuestion(getObjectInfo());
		if(question!=null) library=question.getExamsLibrary(getHost());
		else{//预处理
			long libraryId=DataUtility.StringToLong(getParameterValue("exams_library_id"));
			if(libraryId!=0) library=ExamsLibrary.GetExamsLibrary(getHost(),libraryId);
		}
		return library;
	}

}
