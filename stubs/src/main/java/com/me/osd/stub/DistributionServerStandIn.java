// Stand-in for the distribution servers at remote offices: replication requests are handed here and reach no office.
package com.me.osd.stub;

public class DistributionServerStandIn extends HostStandIn {

	public static final DistributionServerStandIn INSTANCE = new DistributionServerStandIn();

	private DistributionServerStandIn() {
		super("Distribution server");
	}
}
