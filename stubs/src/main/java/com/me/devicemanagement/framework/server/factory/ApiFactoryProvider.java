// Stand-in for the host's service factory: local-disk files, the signed-in user, an in-memory cache, a storage quota setting and the server folders.
package com.me.devicemanagement.framework.server.factory;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.stub.SignedInUser;
import com.me.osd.stub.StubSettings;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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

	public static class CacheAccessAPI {

		private final Map<String, Object> cache = new ConcurrentHashMap<>();

		public Object getCache(String key, int cacheType) {
			return cache.get(key);
		}
	}

	/** Quota: setting osd.storage.quota.bytes (no setting = unlimited) against the module's used space plus the new size. */
	public static class StorageAPI {

		/** Where each module records the bytes it uses. */
		private static final Map<String, String[]> USED_SPACE = Map.of("OSD_Applications", new String[] { "OSDPackage", "FILE_SIZE" });

		public boolean isSpaceAvailable(Long size, String moduleName) {
			String quota = StubSettings.get("osd.storage.quota.bytes", null);
			if (quota == null || quota.isEmpty()) {
				return true;
			}
			try {
				return usedSpace(moduleName) + (size == null ? 0L : size) <= Long.parseLong(quota);
			} catch (SQLException e) {
				Logger.getLogger("OSDLogger").log(Level.WARNING, "Storage use of " + moduleName + " unreadable", e);
				return false;
			}
		}

		private long usedSpace(String moduleName) throws SQLException {
			String[] tableColumn = USED_SPACE.get(moduleName);
			if (tableColumn == null) {
				return 0L;
			}
			try (Connection connection = RelationalAPI.getInstance().getConnection();
					Statement statement = connection.createStatement();
					ResultSet resultSet = statement.executeQuery("SELECT COALESCE(SUM(" + tableColumn[1] + "), 0) FROM " + tableColumn[0])) {
				resultSet.next();
				return resultSet.getLong(1);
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
