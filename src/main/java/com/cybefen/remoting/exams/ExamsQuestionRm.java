/*
 * Remoting adapter for exam questions: getObjectOp hands back a new ExamsQuestionOp built from the
 * request's token, client IP, parameters and result listener, and getSupportObjectOp offers no
 * support operation for any object name.
 */
package com.cybefen.remoting.exams;

import com.cybefen.exams.ExamsQuestionOp;

import net.tekinfo.object.ObjectOp;
import net.tekinfo.remoting.ObjectRm;
import net.tekinfo.system.Host;
import net.tekinfo.system.MessageListener;
import net.tekinfo.util.StringHash;

public class ExamsQuestionRm extends ObjectRm {
	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameterHash, MessageListener resultMessage) {
		return getExamsQuestionOp(tokenCode,clientIp,parameterHash,resultMessage);
	}
	
	/**
	 * Protected and typed, so a subclass can override it to supply its own ExamsQuestionOp; each
	 * call creates a new instance.
	 */
	protected ExamsQuestionOp getExamsQuestionOp(String tokenCode, String clientIp, StringHash parameterHash, MessageListener resultMessage) {
		return new ExamsQuestionOp(tokenCode,clientIp,parameterHash,resultMessage);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		return null;
	}

}
