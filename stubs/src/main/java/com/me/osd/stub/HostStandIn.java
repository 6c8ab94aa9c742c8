// Stand-in base for the hosts this module commands but that are not rebuilt here: a request handed to one is
// logged and kept in a list, and nothing reaches a remote machine; no host answers.
package com.me.osd.stub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class HostStandIn {

	private static final Logger LOGGER = Logger.getLogger("OSDLogger");

	private final String host;
	private final List<String> handed = new CopyOnWriteArrayList<>();

	protected HostStandIn(String host) {
		this.host = host;
	}

	/** Hands a command for one target (machine, office, task) to the host; nothing is delivered. */
	public void send(Object target, String command, Object details) {
		String request = command + " " + target + " " + details;
		LOGGER.info(host + " stand-in: not delivered: " + request);
		handed.add(request);
	}

	/** The requests handed over so far, oldest first. */
	public List<String> handed() {
		return handed;
	}
}
