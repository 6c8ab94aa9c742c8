// Stand-in for the host's free-edition limits, fixed here: 10 workstations and 2 servers (NumberOfWorkstationMachines / NumberOfServerMachines), 0 for anything else.
package com.me.devicemanagement.framework.server.license;

public class FreeEditionHandler {

	private static final FreeEditionHandler INSTANCE = new FreeEditionHandler();

	public static FreeEditionHandler getInstance() {
		return INSTANCE;
	}

	public int getFreeEditionOSDeployments(String licenseProperty) {
		if ("NumberOfWorkstationMachines".equalsIgnoreCase(licenseProperty)) {
			return 10;
		}
		if ("NumberOfServerMachines".equalsIgnoreCase(licenseProperty)) {
			return 2;
		}
		return 0;
	}
}
