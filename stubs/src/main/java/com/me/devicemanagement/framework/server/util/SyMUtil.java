// Stand-in for the host's general utilities: persistence, server home and time.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;
import com.me.osd.stub.StubSettings;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SyMUtil {

	private static final SyMUtil INSTANCE = new SyMUtil();

	public static SyMUtil getInstance() {
		return INSTANCE;
	}

	public static Persistence getPersistence() {
		return PersistenceImpl.getInstance();
	}

	/** The server home: setting server.home, else the working directory. */
	public static String getInstallationDir() {
		return StubSettings.get("server.home", System.getProperty("user.dir"));
	}

	public static long getCurrentTimeInMillis() {
		return System.currentTimeMillis();
	}

	/** Reads a Base64 text whose bytes are UTF-16LE characters, the form clients send secrets in. */
	public static String decodeAsUTF16LE(String encoded) {
		return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_16LE);
	}
}
