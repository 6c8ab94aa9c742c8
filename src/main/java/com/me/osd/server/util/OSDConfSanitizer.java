/*
 * Loads a properties file once, at construction, and serves typed reads from it. getValue returns
 * a stored value as is when it already has the default's class; otherwise it parses the value's
 * text into the default's boxed type. A missing key or a failed parse yields the default. A
 * missing or unreadable file leaves the properties empty, so every read then returns its default.
 */
package com.me.osd.server.util;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDConfSanitizer  {

	/**
	 * Set once by the constructor; it stays empty when the file is absent or fails to load.
	 */
	final  Properties confProperties;
	private final Logger osdLogger= Logger.getLogger("OSDLogger");

	public OSDConfSanitizer(String confName){
		confProperties = this.getProperties(confName);

	}


	/**
	 * The default's runtime class picks the target type, so the default must not be null. Values
	 * loaded from a file are strings, so a non-String default goes through convertValue: "30" with
	 * default 10 gives Integer 30, while "abc" throws NumberFormatException and returns 10.
	 */
	public <T> T getValue(String key, T defaultValue) {
		 Object rawValue = null;
		try {

			rawValue = confProperties.get(key);
			if (rawValue == null) {
				return defaultValue;
			}
			if (rawValue.getClass().equals(defaultValue.getClass())) {

				return (T) rawValue;
			}
			return convertValue(rawValue.toString(), defaultValue);
		} catch (Exception exception) {
			osdLogger.log(Level.INFO,"Exception occurred during type cast from: {0} to: {1}", new Object[]{rawValue.getClass(), defaultValue.getClass()});
			return defaultValue;
		}
	}

	/**
	 * Only the seven boxed types below are parsed; any other default comes back unchanged.
	 * Boolean.valueOf never throws: any text but "true", ignoring case, gives false.
	 */
	private <T> T convertValue(String value, T defaultValue){
			if (defaultValue instanceof Integer) {
				return (T) Integer.valueOf(value);
			}
			else if (defaultValue instanceof Boolean) {
				return (T) Boolean.valueOf(value);
			}
			else if (defaultValue instanceof Double) {
				return (T) Double.valueOf(value);
			}
			else if (defaultValue instanceof Float) {
				return (T) Float.valueOf(value);
			}
			else if (defaultValue instanceof Long) {
				return (T) Long.valueOf(value);
			}
			else if (defaultValue instanceof Byte) {
				return (T) Byte.valueOf(value);
			}
			else if (defaultValue instanceof Short) {
				return (T) Short.valueOf(value);
			}
			return defaultValue;
	}

	public boolean containsKey(final String key) {
		return confProperties.containsKey(key);
	}



	/**
	 * Errors are logged and whatever was loaded so far is returned; no exception reaches the
	 * caller.
	 */
	private Properties getProperties(String confFileName) {
		final Properties properties = new Properties();
		InputStream inputStream = null;
		try {
			if (ApiFactoryProvider.getFileAccessAPI().isFileExists(confFileName)) {
				inputStream = FileAccessUtil.readFileFromServer(confFileName);
				properties.load(inputStream);
			}
		} catch (final Exception ex) {
			osdLogger.log(Level.SEVERE, "Caught exception while retrieving Properties : {0}", ex);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (final Exception ex) {
				osdLogger.log(Level.SEVERE, "Exception while closing Stream : {0}", ex);
			}
		}
		return properties;
	}


	private interface Converter<T>{
		 T convert(Object value) throws Exception;
	}
}
