// Stand-in for the multicast server: multicast sessions are handed here and nothing is broadcast.
package com.me.osd.stub;

public class MulticastServerStandIn extends HostStandIn {

	public static final MulticastServerStandIn INSTANCE = new MulticastServerStandIn();

	private MulticastServerStandIn() {
		super("Multicast server");
	}
}
