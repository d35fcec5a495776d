/*
 * Represents a question record (type, tags, library, creator, expiry time, media type, length,
 * remark) mapped to and from a StringHash in setInfo and getInfo. Both the rights check and the
 * stopped check depend on the question's library, which is fetched from the Host once and cached
 * until the library id changes. isCorrect grades an answer string by querying this question's
 * ExamsAnswer records flagged correct, then comparing in a way chosen by the question type.
 * GetExamsQuestion loads a question by id.
 */
package com.cybefen.exams;

import java.util.Vector;

import net.tekinfo.database.Condition;
import net.tekinfo.object.ObjectStructure;
import net.tekinfo.object.TObject;
import net.tekinfo.system.Host;
import net.tekinfo.system.User;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

/**试题(包括标准答案)
 */
public class ExamsQuestion extends ObjectStructure {

	public static final String OBJECT="ExamsQuestion";
	public static final String FIELD_ID="exams_question_id";
	public static final String FIELD_CODE="exams_question_code";
	public static final String FIELD_NAME="exams_question_name";
	public static final String FIELD_TYPE="exams_question_type";
	/**
	 * The type values are distinct powers of two, but the is...Type checks and isCorrect compare
	 * by equality, so a combined value matches none of them.
	 */
	public static final int TYPE_COMPOSITION=1;//论述题(论文等其他人评判)
	public static final int TYPE_SINGLE=2;//单选题(一个选项)
	public static final int TYPE_MULTIPLE=4;//多选题
	public static final int TYPE_FILLBLANKS=8;//填空题
	public static final String FIELD_TAGS="exams_question_tags";
	public static final String FIELD_LIBRARY="exams_question_library";
	public static final String FIELD_OWNER="exams_question_owner";
	public static final String FIELD_END="exams_question_end";
	public static final String FIELD_MIME="exams_question_mime";
	public static final String FIELD_LENGTH="exams_question_length";
	public static final String FIELD_REMARK="exams_question_remark";

	private int type;
	private String tags;
	private long libraryId;
	private ExamsLibrary library;
	private long ownerId;//创建者
	private User owner;
	/**
	 * Compared against the caller's time in isStoped; 0 means the question itself has no expiry.
	 */
	private long end;//作废时间
	private String mime;
	private long length;//内容长度
	private String remark;

/**构造函数
 */
	public ExamsQuestion(StringHash info){
		super(info);
	}
/**设置信息
 */
	public void setInfo(StringHash info){
		super.setInfo(info);
		if(info==null) return;
		setType(DataUtility.StringToInt(info.get(FIELD_TYPE)));
		setTags(info.get(FIELD_TAGS));
		setExamsLibraryId(DataUtility.StringToLong(info.get(FIELD_LIBRARY)));
		setOwnerId(DataUtility.StringToLong(info.get(FIELD_OWNER)));
		setEnd(DataUtility.StringToLong(info.get(FIELD_END)));
		setMime(info.get(FIELD_MIME));
		setLength(DataUtility.StringToLong(info.get(FIELD_LENGTH)));
		setRemark(info.get(FIELD_REMARK));
	}
/**读取信息
 */
	public StringHash getInfo(){
		StringHash info=super.getInfo();
		if(info!=null){
			info.put(FIELD_TYPE,getType());
			info.put(FIELD_TAGS,getTags());
			info.put(FIELD_LIBRARY,getExamsLibraryId());
			info.put(FIELD_OWNER,getOwnerId());
			info.put(FIELD_END,getEnd());
			info.put(FIELD_MIME,getMime());
			info.put(FIELD_LENGTH,getLength());
			info.put(FIELD_REMARK,getRemark());
		}
		return info;
	}
/**-> ObjectStructure
 */
	public int _getRight(Host host,User user){
		int right=0;
		ExamsLibrary library=getExamsLibrary(host);
		// A normal user gets the library's read bits and write bits ORed in separately; any other
		// caller, including a null user, can get only the anonymous read bit. With no library the
		// result is 0 in both branches.
		if(user!=null&&user.isNormalUser(host)&&library!=null){//普通用户
			if(library.haveReadRight(host,user)) right|=0x22;
			if(library.haveWriteRight(host,user)) right|=0x58;
		}else if(library!=null&&library.isAnonymousRead()){//匿名用户
			right|=0x02;//2
		}
		return right;
	}
/**设置题型#
 */
	public void setType(int type){
		this.type=type;
	}
/**获取题型
 */
	public int getType(){
		return type;
	}
/**设置标记
 */
	public void setTags(String tags){
		this.tags=tags;
	}
/**获取标记
 */
	public String getTags(){
		return tags;
	}
/**判断是否是论述类型
 */
	public boolean isCompositionType(){
		if(getType()==TYPE_COMPOSITION) return true;
		return false;
	}
/**判断是否是单选题型
 */
	public boolean isSingleType(){
		if(getType()==TYPE_SINGLE) return true;
		return false;
	}
/**判断是否是多选题型
 */
	public boolean isMultipleType(){
		if(getType()==TYPE_MULTIPLE) return true;
		return false;
	}
/**判断是否是填空类型
 */
	public boolean isFillBlanksType(){
		if(getType()==TYPE_FILLBLANKS) return true;
		return false;
	}
/**设置考试题库ID#
 */
	public void setExamsLibraryId(long libraryId){
		this.libraryId=libraryId;
		library=null;
	}
/**获取考试题库ID
 */
	public long getExamsLibraryId(){
		return libraryId;
	}
/**获得考试题库
 */
	public ExamsLibrary getExamsLibrary(Host host){
		if(library==null) library=ExamsLibrary.GetExamsLibrary(host,getExamsLibraryId());
		return library;
	}
/**设置创建者id#
 */
	public void setOwnerId(long ownerId){
		this.ownerId=ownerId;
		owner=null;
	}
/**获取创建者id
 */
	public long getOwnerId(){
		return ownerId;
	}
/**获取创建者
 */
	public User getOwner(Host host){
		if(owner==null) owner=User.GetUser(host,getOwnerId());
		return owner;
	}
/**设置作废时间#
 */
	public void setEnd(long end){
		this.end=end;
	}
/**获取作废时间
 */
	public long getEnd(){
		return end;
	}
/**设置媒体类型
 */
	public void setMime(String mime){
		this.mime=mime;
	}
/**获取媒体类型
 */
	public String getMime(){
		return mime;
	}
/**设置内容长度
 */
	public void setLength(long length){
		this.length=length;
	}
/**获取内容长度
 */
	public long getLength(){
		return length;
	}
/**设置备注信息
 */
	public void setRemark(String remark){
		this.remark=remark;
	}
/**获取备注信息
 */
	public String getRemark(){
		return remark;
	}
/**检查试题是否被禁用了(找不到题库也视为禁用)
 */
	public boolean isStoped(Host host,long now){
		// Example: end 0 skips this test; end 1000 with now 1000 counts as stopped because the
		// comparison is <=. A question that has not reached its own end still stops with its
		// library, and a question whose library cannot be loaded is treated as stopped.
		if(getEnd()!=0&&getEnd()<=now) return true;
		ExamsLibrary library=getExamsLibrary(host);
		if(library!=null) return library.isStoped(host,now);
		return true;
	}
/**-> ObjectStructure
 */
	public String getObjectName(){
		return OBJECT;
	}
/**判断试题是否正确
 */
	public boolean isCorrect(Host host,String value){
		// A null or empty answer is never correct. Composition and fill-blank questions share the
		// same exact-text check, and a type outside the four constants returns false.
		if(host==null||value==null||value.isEmpty()) return false;
		boolean isCorrect=false;
		if(isSingleType()){//单选
			isCorrect=isSingleTypeCorrect(host,value);
		}else if(isMultipleType()){//多选
			isCorrect=isMultipleTypeCorrect(host,value);
		}else if(isCompositionType()||isFillBlanksType()){//论述题，填空题
			isCorrect=isCompositionTypeCorrect(host,value);
		}
		return isCorrect;
	}
/**判断单选是否正确
 */
	private boolean isSingleTypeCorrect(Host host,String answerId){
		// The answer must equal, as text, the id of one of the correct answers; if several answers
		// are flagged correct, matching any one of them is enough.
		StringHash[] answerInfos=getAnswerInfos(host,true);
		if(answerInfos==null||answerInfos.length<=0) return false;
		for(int i=0;i<answerInfos.length;i++){
			if(answerInfos[i]==null) continue;
			if(answerId.equals(answerInfos[i].get("exams_answer_id"))) return true;
		}
		return false;
	}
/**判断多选是否正确
 */
	private boolean isMultipleTypeCorrect(Host host,String answerIds){
		// The answer is a ";"-separated list of answer ids that must match the correct ids
		// exactly. Each correct id is removed from the list as it is found; a missing correct id
		// fails at once, and any entry left over fails at the end. Example: with correct ids 3 and
		// 5, "5;3" passes, "3" fails (5 missing), and "3;5;9" or "3;3;5" fail (leftover entry).
		Vector<String> values=DataUtility.StringToVector(answerIds,";");
		if(values==null||values.size()<=0) return false;
		StringHash[] answerInfos=getAnswerInfos(host,true);
		if(answerInfos==null||answerInfos.length<=0) return false;
		for(int i=0;i<answerInfos.length;i++){
			if(answerInfos[i]==null) continue;
			String answerId=answerInfos[i].get("exams_answer_id");
			if(!values.contains(answerId)) return false;
			values.remove(answerId);
		}
		if(values.size()==0) return true;
		return false;
	}
/**判断文字是否正确
 */
	private boolean isCompositionTypeCorrect(Host host,String value){
		StringHash[] answerInfos=getAnswerInfos(host,true);
		if(answerInfos==null||answerInfos.length<=0) return false;
		for(int i=0;i<answerInfos.length;i++){
			if(answerInfos[i]==null) continue;
			// String.equals is used, so case, spacing and punctuation must match the stored answer
			// name exactly.
			if(value.equals(answerInfos[i].get("exams_answer_name"))) return true;
		}
		return false;
	}
/**获取试题答案(可指定是否是正确答案)
 */
	private StringHash[] getAnswerInfos(Host host,boolean onlyCorrect){
		TObject answerObject=host.getObject("ExamsAnswer");
		if(answerObject==null) return null;
		StringHash[] answerInfos=null;
		Condition condition=new Condition();
		// Selects answers by this question's id from getId(); with onlyCorrect, only rows whose
		// correct flag is 1 are returned. Only the id, name and correct columns are fetched.
		condition.add("exams_answer_question",getId());//试题id
		if(onlyCorrect) condition.add("exams_answer_correct",1L);
		StringBuilder select=new StringBuilder();
		select.append("exams_answer_id");
		select.append(",").append("exams_answer_name");
		select.append(",").append("exams_answer_correct");
		condition.setSelect(select.toString());
		Object[] objs=host.search(answerObject,condition);
		if(objs!=null&&objs.length>0){
			int size=objs.length;
			answerInfos=new StringHash[size];
			// Each search result is cast to StringHash. When nothing matches or the ExamsAnswer
			// object type is missing, the method returns null rather than an empty array, and the
			// callers check for this.
			for(int i=0;i<size;i++) answerInfos[i]=(StringHash)objs[i];
		}
		return answerInfos;
	}
/**获取Exams question
 */
	public static ExamsQuestion GetExamsQuestion(Host host,long examsQuestionId){
		// Same lookup rules as for papers: null for a null host, id 0, a missing object type or a
		// missing record.
		if(host==null||examsQuestionId==0) return null;
		ExamsQuestion eq=null;
		TObject examsQuestionObject=host.getObject(OBJECT);
		if(examsQuestionObject!=null){
			StringHash eqInfo=host.getInfo(examsQuestionObject,examsQuestionId);
			if(eqInfo!=null) eq=new ExamsQuestion(eqInfo);
		}
		return eq;
	}

}
