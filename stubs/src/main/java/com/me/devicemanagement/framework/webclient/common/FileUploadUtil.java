// Stand-in for the host's upload-name check: a name that could leave its folder or is not a plain file name is refused.
package com.me.devicemanagement.framework.webclient.common;

public class FileUploadUtil {

	public static boolean hasVulnerabilityInFileName(String fileName) {
		return fileName == null || fileName.contains("..") || fileName.matches(".*[/\\\\:*?\"<>|\\x00-\\x1f].*");
	}
}
