/*
 * Remoting adapter for exam replies: getObjectOp hands back a new ExamsReplyOp built from the
 * request's token, client IP, parameters and result listener, and getSupportObjectOp offers no
 * support operation for any object name.
 */
package com.cybefen.remoting.exams;

import com.cybefen.exams.ExamsReplyOp;

import net.tekinfo.object.ObjectOp;
import net.tekinfo.remoting.ObjectRm;
import net.tekinfo.system.Host;
import net.tekinfo.system.MessageListener;
import net.tekinfo.util.StringHash;

public class ExamsReplyRm extends ObjectRm {
	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameterHash, MessageListener resultMessage) {
		return getExamsReplyOp(tokenCode,clientIp,parameterHash,resultMessage);
	}
	
	/**
	 * Protected and typed, so a subclass can override it to supply its own ExamsReplyOp; each call
	 * creates a new instance.
	 */
	protected ExamsReplyOp getExamsReplyOp(String tokenCode, String clientIp, StringHash parameterHash, MessageListener resultMessage) {
		return new ExamsReplyOp(tokenCode,clientIp,parameterHash,resultMessage);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		return null;
	}

}
