// Stand-in for the host's module switches: the OS deployment module is on unless setting osd.enabled is false.
package com.me.devicemanagement.framework.server.common;

import com.me.osd.stub.StubSettings;

public class DMModuleHandler {

	public static boolean isOSDEnabled() {
		return Boolean.parseBoolean(StubSettings.get("osd.enabled", "true"));
	}
}
