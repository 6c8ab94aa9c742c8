// Stand-in for the host's file service: plain local-disk operations.
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

public class FileAccessAPI {

	public boolean isFileExists(String path) {
		return path != null && new File(path).exists();
	}

	public boolean createDirectory(String path) {
		File directory = new File(path);
		return directory.isDirectory() || directory.mkdirs();
	}

	/** False when there was nothing to delete. */
	public boolean deleteDirectory(String path) throws IOException {
		File directory = new File(path);
		if (!directory.exists()) {
			return false;
		}
		FileUtils.deleteDirectory(directory);
		return true;
	}

	public String getCanonicalPath(String path) throws IOException {
		return new File(path).getCanonicalPath();
	}

	/** Bytes of the file, 0 when it does not exist. */
	public long getFileSize(String path) {
		return new File(path).length();
	}

	public boolean moveFile(String source, String destination, CopyOption[] options) throws IOException {
		Path target = new File(destination).toPath();
		if (target.getParent() != null) {
			Files.createDirectories(target.getParent());
		}
		Files.move(new File(source).toPath(), target, options);
		return true;
	}
}
