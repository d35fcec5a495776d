/* Stand-in for the net.tekinfo framework, which is not available: one record being imported. */
package net.tekinfo.object.transfer;

import net.tekinfo.util.StringHash;

public class TransferInfo {
	private StringHash info;

	public void setInfo(StringHash info) {
		this.info = info;
	}

	public StringHash getInfo() {
		return info;
	}
}
