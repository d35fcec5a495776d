/* Stand-in for the net.tekinfo framework, which is not available: the answer of a remote call. */
package net.tekinfo.remoting;

import net.tekinfo.system.MessageListener;

public class Result implements MessageListener {
	private int code;
	private final StringBuilder text = new StringBuilder();
	private Object value;

	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void append(String message) {
		if (message != null) {
			text.append(message);
		}
	}

	public void appendln(String message) {
		if (message != null && !message.isEmpty()) {
			text.append(message).append("\n");
		}
	}

	public String getText() {
		return text.toString();
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
