// Stand-in for the PXE/TFTP server: boot settings are handed here and no machine boots from them.
package com.me.osd.stub;

public class TftpServerStandIn extends HostStandIn {

	public static final TftpServerStandIn INSTANCE = new TftpServerStandIn();

	private TftpServerStandIn() {
		super("TFTP server");
	}
}
