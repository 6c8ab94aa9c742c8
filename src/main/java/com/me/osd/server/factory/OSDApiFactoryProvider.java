package com.me.osd.server.factory;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.util.OSDConfSanitizer;

import java.io.File;
import java.util.Properties;

/**
 * Hands out the OSD APIs that read the server's own settings: the web server settings (where
 * the HTTP repository lies) and the media settings.
 */
public class OSDApiFactoryProvider {

	private static final OSDAPI OSD_API = new OSDAPI();
	private static final OSDUtilAPI OSD_UTIL_API = new OSDUtilAPI();

	public static OSDAPI getOSDAPI() {
		return OSD_API;
	}

	public static OSDUtilAPI getOSDUtilAPI() {
		return OSD_UTIL_API;
	}

	/** A file under the server home's conf folder. */
	public static String confPath(String... names) {
		return SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + String.join(File.separator, names);
	}

	public static class OSDAPI {

		/**
		 * The web server settings of conf/websettings.conf, e.g. osdrepository.loc.
		 */
		public Properties getWebServerSettings() {
			OSDConfSanitizer webSettings = new OSDConfSanitizer(confPath("websettings.conf"));
			Properties properties = new Properties();
			properties.setProperty("osdrepository.loc", webSettings.getValue("osdrepository.loc", "repository"));
			return properties;
		}
	}

	public static class OSDUtilAPI {

		/**
		 * The version newly built boot media get, from conf/OSDeployer/osd-media.conf.
		 */
		public String getMediaVersionConfProperty() {
			return new OSDConfSanitizer(confPath("OSDeployer", "osd-media.conf")).getValue("media.version", "1");
		}
	}
}
