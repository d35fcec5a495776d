/* Stand-in for the net.tekinfo framework, which is not available: what receives a call's messages. */
package net.tekinfo.system;

public interface MessageListener {
}
