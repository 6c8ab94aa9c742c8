// Stand-in for the host's service factory: local-disk files, the signed-in user, an empty cache, a storage quota setting and the server folders.
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.customizedeployment.core.ApplicationsUtil;
import com.me.osd.stub.SignedInUser;
import com.me.osd.stub.StubSettings;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApiFactoryProvider {

	private static final FileAccessAPI FILE_ACCESS = new FileAccessAPI();
	private static final AuthUtilAccessAPI AUTH_UTIL = new AuthUtilAccessAPI();
	private static final CacheAccessAPI CACHE = new CacheAccessAPI();
	private static final StorageAPI STORAGE = new StorageAPI();
	private static final UtilAccessAPI UTIL = new UtilAccessAPI();

	public static FileAccessAPI getFileAccessAPI() {
		return FILE_ACCESS;
	}

	public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
		return AUTH_UTIL;
	}

	public static CacheAccessAPI getCacheAccessAPI() {
		return CACHE;
	}

	public static StorageAPI getStorageAPI() {
		return STORAGE;
	}

	public static UtilAccessAPI getUtilAccessAPI() {
		return UTIL;
	}

	public static class AuthUtilAccessAPI {

		/** The signed-in user's id, or null outside a request. */
		public Long getLoginID() {
			User user = SignedInUser.get();
			return user == null ? null : user.getUserID();
		}

		public String getSystemUserName() {
			return "System";
		}
	}

	/** Nothing here fills the host's cache, so no key has a value. */
	public static class CacheAccessAPI {

		public Object getCache(String key, int cacheType) {
			return null;
		}
	}

	/** Quota: setting osd.storage.quota.bytes (no setting = unlimited) against the module's used space (as the module sums it) plus the new size. */
	public static class StorageAPI {

		public boolean isSpaceAvailable(Long size, String moduleName) {
			String quota = StubSettings.get("osd.storage.quota.bytes", null);
			if (quota == null || quota.isEmpty()) {
				return true;
			}
			try {
				long used = "OSD_Applications".equals(moduleName) ? ApplicationsUtil.getInstance().getOSDApplicationsSize() : 0L;
				return used + (size == null ? 0L : size) <= Long.parseLong(quota);
			} catch (Exception e) {
				Logger.getLogger("OSDLogger").log(Level.WARNING, "Storage use of " + moduleName + " unreadable", e);
				return false;
			}
		}
	}

	public static class UtilAccessAPI {

		/** The server runs from its bin folder, so paths relative to the working directory lie under it. */
		public String getServerBinUrl() {
			return new File("").getAbsolutePath();
		}
	}
}
