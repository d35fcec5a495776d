/*
 * Remoting adapter for works: getObjectOp hands back a new WorksOp built from the request's token,
 * client IP, parameters and result listener, and getSupportObjectOp offers no support operation
 * for any object name.
 */
package com.cybefen.remoting.works;

import com.cybefen.works.WorksOp;

import net.tekinfo.object.ObjectOp;
import net.tekinfo.remoting.ObjectRm;
import net.tekinfo.system.Host;
import net.tekinfo.system.MessageListener;
import net.tekinfo.util.StringHash;

public class WorksRm extends ObjectRm {
	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameterHash, MessageListener resultMessage) {
		return getWorksOp(tokenCode,clientIp,parameterHash,resultMessage);
	}
	
	/**
	 * Protected and typed, so a subclass can override it to supply its own WorksOp; each call
	 * creates a new instance.
	 */
	protected WorksOp getWorksOp(String tokenCode, String clientIp, StringHash parameterHash, MessageListener resultMessage) {
		return new WorksOp(tokenCode,clientIp,parameterHash,resultMessage);
	}
	
	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		return null;
	}

}
