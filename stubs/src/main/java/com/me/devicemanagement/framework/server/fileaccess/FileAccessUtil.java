// Stand-in for the host's file reader: files on the local disk.
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileAccessUtil {

	public static InputStream readFileFromServer(String path) throws IOException {
		return new FileInputStream(path);
	}
}
