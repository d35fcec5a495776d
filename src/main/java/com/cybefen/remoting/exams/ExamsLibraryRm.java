/*
 * Remoting adapter for the exam library that supplies ExamsLibraryOp for generic requests and also
 * accepts an uploaded stream for import. The public inport checks token, client IP and command id,
 * obtains an operation through getOperation, then passes it to the operation-level inport. That
 * method looks up the command, checks the edit command type and create right, and calls
 * ExamsLibraryOp.inport. The outcome is reported in a Result: code 0 with success and failure
 * counts, 403 without rights, 417 on a missing command or failed import, 419 on bad parameters.
 */
package com.cybefen.remoting.exams;

import com.cybefen.exams.ExamsLibraryOp;

import java.io.InputStream;

import net.tekinfo.object.Command;
import net.tekinfo.object.ObjectOp;
import net.tekinfo.object.transfer.TransferCount;
import net.tekinfo.remoting.ObjectRm;
import net.tekinfo.remoting.Result;
import net.tekinfo.system.Host;
import net.tekinfo.system.MessageListener;
import net.tekinfo.system.Right;
import net.tekinfo.util.StringHash;

public class ExamsLibraryRm extends ObjectRm {
	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameterHash, MessageListener resultMessage) {
		return getExamsLibraryOp(tokenCode, clientIp, parameterHash, resultMessage);
	}
	protected ExamsLibraryOp getExamsLibraryOp(String tokenCode, String clientIp, StringHash parameterHash, MessageListener resultMessage) {
		return new ExamsLibraryOp(tokenCode, clientIp, parameterHash, resultMessage);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		return null;
	}

	/**
	 * Always uses the command id "import", so callers of this entry point cannot choose another
	 * command.
	 */
	public Result inport(String tokenCode, String clientIp, StringHash parameterHash, InputStream stream) {
		return inport(tokenCode, clientIp, parameterHash, stream, "import");
	}

	protected Result inport(String tokenCode, String clientIp, StringHash parameterHash, InputStream stream, String commandId) {
		Result resultMessage = new Result();

		// A null or empty token, client IP or command id ends the call with code 419 before any
		// operation is built; parameterHash and stream are not checked here.
		if (tokenCode == null || tokenCode.isEmpty() || 
			clientIp == null || clientIp.isEmpty() || commandId == null || commandId.isEmpty()) {
			resultMessage.setCode(419);
			resultMessage.append("Parameters error!");
			return resultMessage;
		}
		// A null operation from getOperation becomes code 417 with only the generic message.
		ObjectOp inputOp = getOperation(tokenCode, clientIp, parameterHash, resultMessage);
		if (inputOp != null) {
			// The operation-level inport reuses the operation's listener when it is a Result, so
			// the object returned here need not be the one passed to getOperation.
			resultMessage = inport(inputOp, parameterHash, stream, commandId);
		} else {
			resultMessage.setCode(417);
			resultMessage.appendln("Fatal Error!");
		}
		
		return resultMessage;
	}

	/**
	 * Returns null only when op is null; otherwise it returns a Result with a code set. op must be
	 * an ExamsLibraryOp, because the import step casts it.
	 */
	protected Result inport(ObjectOp op, StringHash parameterHash, InputStream stream, String commandId) {
		Result resultMessage = null;
		if (op == null) {
			return null;
		}
		// Reusing an existing Result listener keeps whatever the operation has already reported;
		// otherwise a new Result is installed as the listener.
		if (op.getListener() != null && (op.getListener() instanceof Result)) {
			resultMessage = (Result) op.getListener();
		} else {
			resultMessage = new Result();
			op.setListener(resultMessage);
		}
		// These defaults, an empty parameter hash and the "import" command id, let the method be
		// called directly with partial arguments.
		if (parameterHash == null) {
			parameterHash = new StringHash();
		}
		if (commandId == null) {
			commandId = "import";
		}
		// Begin:检查操作命令是否存在
		Command command = op.getCommand(commandId);
		if (command != null) {
			op.setCommand(command);// 设置明细命令
			// Begin: 导入
			int right = op.getRight();
			// Import needs both an edit-type command and create permission in the operation's
			// right value; failing either gives code 403.
			if (op.isValidCommandType("edit") && Right.IsCanCreate(right)) {
				StringHash info = op.getValidInfo(parameterHash);
				// Parameters are filtered through getValidInfo before import; a null TransferCount
				// is treated as failure of the whole import.
				TransferCount result =  ((ExamsLibraryOp) op).inport(info, stream);
				if(result != null){
					resultMessage.setCode(0);
					StringBuilder resultMessageSb = new StringBuilder();
					// Example: with 8 rows imported and 2 rejected, the text is the localized
					// success label with ": 8", then the failure label with ": 2", each line
					// ending in CRLF.
					resultMessageSb.append(op.getLocaleString("message.import.successCounts")).append(": ").append(result.getSuccessCount()).append("\r\n");
					resultMessageSb.append(op.getLocaleString("message.import.errorCounts")).append(": ").append(result.getFailureCount()).append("\r\n");
					resultMessage.append(resultMessageSb.toString());
					resultMessage.appendln(op.getHost().getForegroundMessage(true));
					// Only the success count is carried as the value; the failure count appears in
					// the message text alone.
					resultMessage.setValue(result.getSuccessCount());
				} else {
					resultMessage.setCode(417);
					if(op.getHost() != null) {
						resultMessage.appendln(op.getHost().getForegroundMessage(true));
					}
					resultMessage.appendln(op.getLocaleObjectString("message.resultMessage.error.execute"));
				}
			} else {
				resultMessage.setCode(403);
				if(op.getHost() != null) {
					resultMessage.appendln(op.getHost().getForegroundMessage(true));
				}
				resultMessage.appendln(op.getLocaleString("message.NoRight"));
			}
		} else {
			resultMessage.setCode(417);
			if(op.getHost() != null) {
				resultMessage.appendln(op.getHost().getForegroundMessage(true));
			}
			resultMessage.appendln(op.getLocaleObjectString("message.error.commandNotFound"));
		}

		return resultMessage;
	}
}
