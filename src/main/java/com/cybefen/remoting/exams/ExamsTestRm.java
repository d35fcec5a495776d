/*
 * Remoting adapter for exam tests: getObjectOp hands back a new ExamsTestOp built from the
 * request's token, client IP, parameters and result listener, and getSupportObjectOp offers no
 * support operation for any object name.
 */
package com.cybefen.remoting.exams;

import com.cybefen.exams.ExamsTestOp;

import net.tekinfo.object.ObjectOp;
import net.tekinfo.remoting.ObjectRm;
import net.tekinfo.system.Host;
import net.tekinfo.system.MessageListener;
import net.tekinfo.util.StringHash;

public class ExamsTestRm extends ObjectRm {
	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameterHash, MessageListener resultMessage) {
		return getExamsTestOp(tokenCode,clientIp,parameterHash,resultMessage);
	}
	
	/**
	 * Protected and typed, so a subclass can override it to supply its own ExamsTestOp; each call
	 * creates a new instance.
	 */
	protected ExamsTestOp getExamsTestOp(String tokenCode, String clientIp, StringHash parameterHash, MessageListener resultMessage) {
		return new ExamsTestOp(tokenCode,clientIp,parameterHash,resultMessage);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		return null;
	}

}
