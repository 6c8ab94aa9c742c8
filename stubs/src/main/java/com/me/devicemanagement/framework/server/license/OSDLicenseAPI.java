// Stand-in for the host's licence interface that the OS deployment module itself implements (OSDLicenseUtil).
package com.me.devicemanagement.framework.server.license;

public interface OSDLicenseAPI {

	int getLicensedMachineCount(int machineType);

	int getDeployedMachinesCount(int machineType);

	boolean isDCAddOnPresent(String addOnName);
}
