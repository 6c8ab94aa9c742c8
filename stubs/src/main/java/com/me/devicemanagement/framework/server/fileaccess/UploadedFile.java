// Stand-in for the host's record of a file uploaded through the cloud upload server: its file id and checksum.
package com.me.devicemanagement.framework.server.fileaccess;

public class UploadedFile {

	public UploadedFile(Long fileID, String sha256) {
	}
}
