/* Stand-in for the net.tekinfo framework, which is not available: a remote entry that runs one command for a caller. */
package net.tekinfo.remoting;

import java.util.ArrayList;
import java.util.List;

import net.tekinfo.object.Command;
import net.tekinfo.object.ObjectOp;
import net.tekinfo.object.TObject;
import net.tekinfo.system.Host;
import net.tekinfo.system.MessageListener;
import net.tekinfo.system.Right;
import net.tekinfo.util.StringHash;

public abstract class ObjectRm {
	protected abstract ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameterHash, MessageListener resultMessage);

	protected abstract ObjectOp getSupportObjectOp(Host host, String objectName);

	/** The op for the call, null when its object has no table. */
	protected ObjectOp getOperation(String tokenCode, String clientIp, StringHash parameterHash, MessageListener resultMessage) {
		ObjectOp op = getObjectOp(tokenCode, clientIp, parameterHash, resultMessage);
		return op == null || op.getObject() == null ? null : op;
	}

	/** Runs list, read, add, modify, delete or a read-type command for the caller. */
	public Result execute(String tokenCode, String clientIp, StringHash parameterHash, String commandId) {
		Result result = new Result();
		if (tokenCode == null || tokenCode.isEmpty() || clientIp == null || clientIp.isEmpty() || commandId == null || commandId.isEmpty()) {
			result.setCode(419);
			result.append("Parameters error!");
			return result;
		}
		if (parameterHash == null) {
			parameterHash = new StringHash();
		}
		ObjectOp op = getOperation(tokenCode, clientIp, parameterHash, result);
		Command command = op == null ? null : op.getCommand(commandId);
		if (command == null) {
			result.setCode(417);
			result.appendln(op == null ? "Fatal Error!" : op.getLocaleObjectString("message.error.commandNotFound"));
			return result;
		}
		op.setCommand(command);
		String type = command.getType();
		boolean allowed;
		if ("list".equals(type)) {
			allowed = (op.getRight() & 1) != 0;
		} else if ("add".equals(type)) {
			allowed = Right.IsCanCreate(op.getRight());
		} else if ("modify".equals(type)) {
			allowed = Right.IsCanWrite(op.getIdRight());
		} else if ("delete".equals(type)) {
			allowed = (op.getIdRight() & 0x10) != 0;
		} else {
			allowed = "read".equals(type) && Right.IsCanRead(op.getIdRight());
		}
		if (!allowed) {
			result.setCode(403);
			result.appendln(op.getHost().getForegroundMessage(true));
			result.appendln(op.getLocaleString("message.NoRight"));
			return result;
		}
		TObject tobject = op.getObject();
		Object value = null;
		if ("list".equals(type)) {
			List<Field[]> rows = new ArrayList<Field[]>();
			Object[] infos = op.getHost().search(tobject, op.getObjectCondition(tobject, parameterHash));
			if (infos != null) {
				for (Object info : infos) {
					rows.add(op.getFields(tobject, (StringHash) info, op.getItemUnits(), true));
				}
			}
			value = rows.toArray(new Field[0][]);
		} else if ("add".equals(type)) {
			long id = op.addInfo(op.getValidInfo(parameterHash));
			value = id == 0 ? null : id;
		} else if ("modify".equals(type)) {
			value = op.modifyInfo(op.getValidInfo(parameterHash)) ? Boolean.TRUE : null;
		} else if ("delete".equals(type)) {
			value = op.deleteInfo() ? Boolean.TRUE : null;
		} else {
			StringHash info = op.getObjectInfo();
			value = info == null ? null : op.getFields(tobject, info, op.getItemUnits(), true);
		}
		result.appendln(op.getHost().getForegroundMessage(true));
		if (value == null) {
			result.setCode(417);
			result.appendln(op.getLocaleObjectString("message.resultMessage.error.execute"));
		} else {
			result.setCode(0);
			result.setValue(value);
		}
		return result;
	}
}
