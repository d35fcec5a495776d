/* Stand-in for the net.tekinfo framework, which is not available: the host's translations are not here, so each key is its own text. */
package net.tekinfo.system;

public class LocaleManager {
	public String getString(String key) {
		return key;
	}

	public String getObjectString(String objectName, String key) {
		return key;
	}
}
