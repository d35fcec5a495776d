/*
 * Operation class for Evaluation records: it wraps info hashes in Evaluation structures, rejects
 * negative scores before the base validation, and computes the caller's right from the evaluated
 * user and creator. For an existing record, the ids stored with the record override any ids
 * supplied in the request parameters.
 */
package com.cybefen.works;

import net.tekinfo.database.Condition;
import net.tekinfo.object.ObjectOp;
import net.tekinfo.object.ObjectStructure;
import net.tekinfo.object.TObject;
import net.tekinfo.system.Host;
import net.tekinfo.system.MessageListener;
import net.tekinfo.system.User;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

public final class EvaluationOp extends ObjectOp{
	public EvaluationOp(Host host){
		super(host);
	}
	public EvaluationOp(String tokenCode, String clientIp, MessageListener resultMessage) {
		super(tokenCode, clientIp, resultMessage);
	}
	public EvaluationOp(String tokenCode, String clientIp, StringHash parameterHash, MessageListener resultMessage) {
		super(tokenCode, clientIp, parameterHash, resultMessage);
	}
	protected int _getRight() {
		int right = 0;
		User opUser = getUser();

		long userid = DataUtility.StringToLong(getParameterValue(Evaluation.FIELD_USER));
		long creatorid = DataUtility.StringToLong(getParameterValue(Evaluation.FIELD_CREATOR));
		long eid = DataUtility.StringToLong(getParameterValue(Evaluation.FIELD_ID));
		// When an id is given, the stored evaluation_user and evaluation_creator replace the
		// request's values, so request parameters cannot change who counts as owner; an id
		// matching no record zeroes both.
		if(eid != 0) {
			Evaluation stored = Evaluation.GetEvaluation(getHost(), eid);
			if(stored != null) {
				userid = stored.getUserId();
				creatorid = stored.getCreatorId();
			} else {
				userid = 0;
				creatorid = 0;
			}
		}
		
		// Same rule as Evaluation._getRight: 106 for the evaluated user, the creator, customer
		// service or auditor roles, and 0 otherwise.
		if(opUser != null && opUser.isNormalUser(getHost()) &&
			(opUser.getId() == userid || opUser.getId() == creatorid|| opUser.isCustomerServiceRole() || opUser.isAuditorRole())) {
			right = 106;
		}
		
		return right;		
	}
	@Override
	protected StringHash checkInfo(StringHash oldInfo, StringHash newInfo, boolean isNew) {
		// The score is read by getInfoValue from the new and old info; a negative score such as -1
		// posts a localized error and returns null so the change is refused, while 0 and above go
		// on to the base checks.
		int score = DataUtility.StringToInt(getInfoValue(Evaluation.FIELD_SCORE, newInfo, oldInfo));
		if(score >= 0){
			newInfo = super.checkInfo(oldInfo, newInfo, isNew);
		}else{
			foregroundMessage(getLocaleObjectString("message.error.evaValueIsNot"));
			newInfo = null;
		}
		return newInfo;
	}
	@Override
	public Condition getObjectCondition(TObject tobject, StringHash parameterHash) {
		return super.getObjectCondition(tobject, parameterHash);
	}
	
	public ObjectStructure getStructure(StringHash info){
		return getEvaluation(info);
	}
	
	public Evaluation getEvaluation(StringHash info) {
		Evaluation evaluation = null;
		if(info != null){
			evaluation = new Evaluation(info);
		}
		return evaluation;
	}
	
	public String getObjectName() {
		return Evaluation.OBJECT;
	}
}
