/*
 * Remoting adapter for exam answers: getObjectOp hands back a new ExamsAnswerOp built from the
 * request's token, client IP, parameters and result listener, and getSupportObjectOp offers no
 * support operation for any object name.
 */
package com.cybefen.remoting.exams;

import com.cybefen.exams.ExamsAnswerOp;

import net.tekinfo.object.ObjectOp;
import net.tekinfo.remoting.ObjectRm;
import net.tekinfo.system.Host;
import net.tekinfo.system.MessageListener;
import net.tekinfo.util.StringHash;

public class ExamsAnswerRm extends ObjectRm {
	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameterHash, MessageListener resultMessage) {
		return getExamsAnswerOp(tokenCode,clientIp,parameterHash,resultMessage);
	}
	
	/**
	 * Protected and typed, so a subclass can override it to supply its own ExamsAnswerOp; each
	 * call creates a new instance.
	 */
	protected ExamsAnswerOp getExamsAnswerOp(String tokenCode, String clientIp, StringHash parameterHash, MessageListener resultMessage) {
		return new ExamsAnswerOp(tokenCode,clientIp,parameterHash,resultMessage);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		return null;
	}

}
