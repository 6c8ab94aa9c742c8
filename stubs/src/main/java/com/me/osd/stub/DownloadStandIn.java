// Stand-in for downloads from the internet (WinPE kits, vendor driver packs): files come from the local folder
// that setting osd.download.dir names (default <server.home>/downloads); a file that is not there is not found.
package com.me.osd.stub;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DownloadStandIn {

	/** Copies the named file from the download folder to the destination; false when the folder lacks it. */
	public static boolean download(String fileName, File destination) throws IOException {
		File source = new File(StubSettings.get("osd.download.dir", SyMUtil.getInstallationDir() + File.separator + "downloads"), fileName);
		if (!source.isFile()) {
			return false;
		}
		destination.getParentFile().mkdirs();
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}
}
