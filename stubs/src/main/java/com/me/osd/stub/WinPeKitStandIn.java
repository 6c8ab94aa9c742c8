// Stand-in for the WinPE/ADK toolkit that builds boot media: it writes the media folder with empty placeholder files
// where the real kit writes boot files (and the empty .iso of ISO media) and reports the build done; nothing boots.
package com.me.osd.stub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WinPeKitStandIn extends HostStandIn {

	public static final WinPeKitStandIn INSTANCE = new WinPeKitStandIn();

	private WinPeKitStandIn() {
		super("WinPE kit");
	}

	/** Builds media type 1 PXE, 2 USB or 3 ISO for architecture 1 x86 or 2 AMD64; true when the build is done. */
	public boolean buildMedia(String mediaPath, int mediaType, int architecture, String toolPath, List<String> driverPaths, String keyboardLayout) throws IOException {
		send(mediaPath, "buildMedia", "type " + mediaType + " architecture " + architecture + " tools " + toolPath + " drivers " + driverPaths + " keyboard " + keyboardLayout);
		List<String> files = new ArrayList<>(Arrays.asList("sources/boot.wim", "boot/BCD", "EFI/Boot/" + (architecture == 1 ? "bootia32.efi" : "bootx64.efi")));
		if (mediaType == 1) {
			files.addAll(Arrays.asList("PXE_BOOT/pxeboot.n12", "PXE_BOOT/bootmgr.exe", "PXE_BOOT/Boot/BCD", "PXE_BOOT/sources/boot.wim"));
		}
		for (String name : files) {
			File file = new File(mediaPath, name);
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		if (mediaType == 3) {
			new File(mediaPath + ".iso").createNewFile();
		}
		return true;
	}
}
