/*
 * Stand-in for the net.tekinfo framework's host, which is not available: makes one remote call.
 * Usage: Call <Rm class> <command> <token> [name=value ...]; for "import" the workbook comes from
 * standard input. Prints the result's code, text and value.
 */
package net.tekinfo.remoting;

import java.io.InputStream;

import net.tekinfo.util.StringHash;

public final class Call {
	private Call() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: Call <Rm class> <command> <token> [name=value ...]");
			System.exit(2);
		}
		StringHash parameters = new StringHash();
		for (int i = 3; i < args.length; i++) {
			int index = args[i].indexOf('=');
			parameters.put(args[i].substring(0, index), args[i].substring(index + 1));
		}
		Object rm = Class.forName(args[0]).getDeclaredConstructor().newInstance();
		Result result;
		if ("import".equals(args[1])) {
			result = (Result) rm.getClass().getMethod("inport", String.class, String.class, StringHash.class, InputStream.class)
					.invoke(rm, args[2], "127.0.0.1", parameters, System.in);
		} else {
			result = ((ObjectRm) rm).execute(args[2], "127.0.0.1", parameters, args[1]);
		}
		System.out.println("code: " + result.getCode());
		System.out.println("text: " + result.getText().trim());
		Object value = result.getValue();
		if (value instanceof Field[][]) {
			System.out.println("value: " + ((Field[][]) value).length + " rows");
			for (Field[] row : (Field[][]) value) {
				System.out.println(format(row));
			}
		} else if (value instanceof Field[]) {
			System.out.println("value:");
			System.out.println(format((Field[]) value).replace('\t', '\n'));
		} else {
			System.out.println("value: " + value);
		}
	}

	/** name=value, with the display text in brackets where it differs. */
	private static String format(Field[] fields) {
		StringBuilder line = new StringBuilder();
		for (Field field : fields) {
			line.append(line.length() > 0 ? "\t" : "").append(field.getName()).append('=').append(field.getValue() == null ? "" : field.getValue());
			if (field.getShow() != null && !field.getShow().equals(field.getValue())) {
				line.append(" [").append(field.getShow()).append(']');
			}
		}
		return line.toString();
	}
}
