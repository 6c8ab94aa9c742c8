// Stand-in for the licence server, which always refuses: free licence, unregistered, no trial, no edition, no add-on, no endpoint service, no module licence.
package com.me.devicemanagement.framework.server.license;

import java.util.Properties;

public class LicenseProvider {

	private static final LicenseProvider INSTANCE = new LicenseProvider();
	private static final GeneralLicenseAPI GENERAL = new GeneralLicenseAPI();
	private static final DCLicenseAPI DC = new DCLicenseAPI();

	public static LicenseProvider getInstance() {
		return INSTANCE;
	}

	public static GeneralLicenseAPI getGeneralLicenseAPI() {
		return GENERAL;
	}

	public DCLicenseAPI getDCLicenseAPI() {
		return DC;
	}

	/** The module's own licence counts: com.me.osd.server.license.OSDLicenseUtil, looked up by name. */
	public OSDLicenseAPI getOSDLicenseAPI() {
		try {
			return (OSDLicenseAPI) Class.forName("com.me.osd.server.license.OSDLicenseUtil").getMethod("getInstance").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** No module licence was bought. */
	public Properties getModuleProperties(String moduleName) {
		return null;
	}

	public String getNoOfServersLicense() {
		return "0";
	}

	public String getNoOfWorkstationEndpointLicense() {
		return "0";
	}

	public boolean isEndpointServiceEnabled() {
		return false;
	}

	public boolean isServerPropertyPresent() {
		return false;
	}

	public static class GeneralLicenseAPI {

		public boolean isFreeLicense() {
			return true;
		}

		public boolean isRegisteredLicense() {
			return false;
		}

		public boolean isEvaluationLicense() {
			return false;
		}

		public boolean isUEMEdition() {
			return false;
		}

		public boolean isEndpointServiceEnabled() {
			return false;
		}

		public boolean isEnterpriseEdition() {
			return false;
		}

		public boolean isProfessionalEdition() {
			return false;
		}
	}

	public static class DCLicenseAPI {

		public boolean isManagedMacAddress(String macAddress, Long customerID) {
			return false;
		}
	}
}
