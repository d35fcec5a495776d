/*
 * Remoting adapter for evaluations: getObjectOp hands back a new EvaluationOp built from the
 * request's token, client IP, parameters and result listener, and getSupportObjectOp offers no
 * support operation for any object name.
 */
package com.cybefen.remoting.works;

import com.cybefen.works.EvaluationOp;

import net.tekinfo.object.ObjectOp;
import net.tekinfo.remoting.ObjectRm;
import net.tekinfo.system.Host;
import net.tekinfo.system.MessageListener;
import net.tekinfo.util.StringHash;

public final class EvaluationRm extends ObjectRm {
	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameterHash, MessageListener resultMessage) {
		return getEvaluationOp(tokenCode,clientIp,parameterHash,resultMessage);
	}

	/**
	 * Only reachable from getObjectOp or this class, since the class is final; each call creates a
	 * new instance.
	 */
	protected EvaluationOp getEvaluationOp(String tokenCode, String clientIp, StringHash parameterHash, MessageListener resultMessage) {
		return new EvaluationOp(tokenCode,clientIp,parameterHash,resultMessage);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		return null;
	}

}
