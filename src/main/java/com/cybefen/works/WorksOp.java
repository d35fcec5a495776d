/*
 * Operation class for Works records that adds a start/end check to the base validation and gives a
 * fixed right to any normal user. checkInfo runs the base checks first and then checkEnd, and a
 * failure in either yields null. getStructure wraps info hashes in Works objects.
 */
package com.cybefen.works;

import net.tekinfo.object.ObjectOp;
import net.tekinfo.object.ObjectStructure;
import net.tekinfo.system.Host;
import net.tekinfo.system.MessageListener;
import net.tekinfo.system.User;
import net.tekinfo.util.StringHash;

public class WorksOp extends ObjectOp{
	public WorksOp(Host host){
		super(host);
	}
	public WorksOp(String tokenCode, String clientIp, MessageListener resultMessage) {
		super(tokenCode, clientIp, resultMessage);
	}
	public WorksOp(String tokenCode, String clientIp, StringHash parameterHash, MessageListener resultMessage) {
		super(tokenCode, clientIp, parameterHash, resultMessage);
	}
	@Override
	public StringHash checkInfo(StringHash oldInfo, StringHash newInfo, boolean isNew) {
		
		// A null newInfo is returned as null; checkEnd runs only after the base validation has
		// passed.
		if(newInfo != null){
			newInfo = super.checkInfo(oldInfo, newInfo, isNew);
			if(newInfo != null){
				if(!this.checkEnd(oldInfo, newInfo,isNew)){
					newInfo = null;
				}
			}
		}
		return newInfo;
	}
	
	/**
	 * works_start and works_end must both be present, and start must not sort after end; each
	 * failure posts a field error on the offending field and returns false.
	 */
	private boolean checkEnd(StringHash oldInfo, StringHash newInfo, boolean isNew){
		boolean isSuc = false;
		
		String start = getInfoValue("works_start",newInfo,oldInfo);
		String end = getInfoValue("works_end",newInfo,oldInfo);

		if(start != null){
			if(end != null){
				// The comparison is on the strings themselves, so it follows real order only for
				// values of one fixed-width format; e.g. "0930" against "1015" passes, and equal
				// start and end also pass.
				if(start.compareTo(end) > 0){
					foregroundMessage(getFieldErrorString("works_end", getLocaleObjectString("message.error.invalidValue")));
				}else{
					isSuc = true;
				}
			}else{
				foregroundMessage(getFieldErrorString("works_end", getLocaleObjectString("message.error.invalidValue")));
			}
		}else{
			foregroundMessage(getFieldErrorString("works_start", getLocaleObjectString("message.error.invalidValue")));
		}
		return isSuc;
	}
	
	public String getObjectName() {
		return "Works";
	}
	
	public Works getWorks(StringHash info){
		Works works = null;
		if(info != null){
			works = new Works(info);
		}
		return works;
	}
	
	public ObjectStructure getStructure(StringHash info){
		return this.getWorks(info);
	}
	
	/**
	 * Any normal user of the host gets right 5; anyone else, including a null user, gets 0.
	 */
	protected int _getRight() {
		int right = 0;
		
		User opUser = getUser();
		if(opUser != null && opUser.isNormalUser(getHost())) {
			right = 5;
		}
		
		return right;		
	
	}
}
