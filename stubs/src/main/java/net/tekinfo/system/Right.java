/* Stand-in for the net.tekinfo framework, which is not available: right bits (1 list, 2 read, 4 create, 8 modify, 0x10 delete). */
package net.tekinfo.system;

public final class Right {
	private Right() {
	}

	public static boolean IsCanRead(int right) {
		return (right & 2) != 0;
	}

	public static boolean IsCanCreate(int right) {
		return (right & 4) != 0;
	}

	public static boolean IsCanWrite(int right) {
		return (right & 8) != 0;
	}
}
