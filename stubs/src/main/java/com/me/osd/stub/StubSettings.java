// Stand-in for the host's settings store: every setting of the stand-ins is a Java system property.
package com.me.osd.stub;

public class StubSettings {

	public static String get(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}
}
