// Stand-in for the host's message catalogue: the project's messages.properties on the classpath.
package com.adventnet.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class I18N {

	private static final Properties MESSAGES = load();

	private static Properties load() {
		Properties messages = new Properties();
		try (InputStream in = I18N.class.getClassLoader().getResourceAsStream("messages.properties")) {
			if (in != null) {
				messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return messages;
	}

	/** The key's text with {0}, {1} ... filled from args; an unknown key gives the key itself. */
	public static String getMsg(String key, Object... args) {
		String text = key == null ? null : MESSAGES.getProperty(key);
		if (text == null) {
			return key;
		}
		return (args == null || args.length == 0) ? text : MessageFormat.format(text, args);
	}
}
