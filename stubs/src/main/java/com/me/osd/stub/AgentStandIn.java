// Stand-in for the agents on managed machines: commands for a machine are handed here and reach no machine.
package com.me.osd.stub;

public class AgentStandIn extends HostStandIn {

	public static final AgentStandIn INSTANCE = new AgentStandIn();

	private AgentStandIn() {
		super("Agent");
	}
}
