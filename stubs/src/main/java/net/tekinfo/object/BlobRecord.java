/* Stand-in for the net.tekinfo framework, which is not available: stored content of a record (not kept here). */
package net.tekinfo.object;

public class BlobRecord {
}
