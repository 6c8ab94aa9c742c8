// Stand-in for the host's record of a file uploaded through the cloud upload server: its file id and checksum.
package com.me.devicemanagement.framework.server.fileaccess;

public class UploadedFile {

	private final Long fileID;
	private final String sha256;

	public UploadedFile(Long fileID, String sha256) {
		this.fileID = fileID;
		this.sha256 = sha256;
	}
}
