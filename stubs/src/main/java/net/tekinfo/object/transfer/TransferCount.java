/* Stand-in for the net.tekinfo framework, which is not available: the counts of an import. */
package net.tekinfo.object.transfer;

public class TransferCount {
	private int successCount;
	private int failureCount;

	public void plusSuccessCount() {
		successCount++;
	}

	public void plusFailureCount() {
		failureCount++;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public int getFailureCount() {
		return failureCount;
	}
}
