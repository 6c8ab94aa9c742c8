/*
 * Collects the relative path segments for the common OS deployer endpoints under OSD_MODULE. Most
 * features follow one pattern: a base segment plus "/status", "/enable" and "/disable" children,
 * several of them built by concatenating the base so each child stays in step with it. Some
 * segments begin with a slash and others do not, so the two kinds cannot be swapped without
 * changing how they join with the path they sit under.
 */
package com.me.osd.common.core;

public class OSDCommonAPIPaths {

    public static final String OSD_MODULE = "osdeployer";

    public static final String ALERT_STATUS = "alertStatus";
    public static final String DISABLE_ALERT = "disableAlert";
    public static final String PXE_SERVER = "pxeServer";
    /**
     * These PXE children are written out in full rather than built from PXE_SERVER, so a rename of
     * the base must be repeated in each.
     */
    public static final String PXE_SERVER_STATUS = "pxeServer/status";
    public static final String START_PXE_SERVER = "pxeServer/start";
    public static final String STOP_PXE_SERVER = "pxeServer/stop";
    public static final String SERVER_INFO = "serverInfo";
    public static final String SERVER_DOMAIN_INFO = "serverDomainInfo";
    public static final String SUBNETS = "subnets";
    public static final String AUTOMATIC_DRIVER_COLLECTION = "autoDriverCollection";
    /**
     * Also written out in full like the PXE children; COMPUTER_NAME_AD_CHECK below shows the
     * composed form.
     */
    public static final String AUTOMATIC_DRIVER_COLLECTION_STATUS = "autoDriverCollection/status";
    public static final String ENABLE_AUTOMATIC_DRIVER_COLLECTION = "autoDriverCollection/enable";
    public static final String DISABLE_AUTOMATIC_DRIVER_COLLECTION = "autoDriverCollection/disable";
    public static final String COMPUTER_NAME_AD_CHECK = "computerNameADCheck";
    public static final String COMPUTER_NAME_AD_CHECK_STATUS = COMPUTER_NAME_AD_CHECK + "/status";
    public static final String ENABLE_COMPUTER_NAME_AD_CHECK = COMPUTER_NAME_AD_CHECK + "/enable";
    public static final String DISABLE_COMPUTER_NAME_AD_CHECK = COMPUTER_NAME_AD_CHECK + "/disable";
    public static final String DOWNLOAD_COMPONENT = "downloadComponent";
    public static final String PAGE_CLICK = "pageClick";
    /**
     * These leading-slash segments are bare: ENABLE_OSD is just "/enable", with no feature base in
     * front of it, unlike the composed "/enable" children around it.
     */
    public static final String EXTERNAL_DISK_DRIVE = "/externalDiskDrive";
    public static final String AVAILABLE_DRIVERS = "/availableDrivers";
    public static final String ENABLE_OSD = "/enable";
    public static final String DISABLE_OSD = "/disable";
    public static final String OSD_STATUS = "/status";
    public static final String PORT_UNBLOCK = "portUnblock";
    /**
     * Gives "portUnblock/websocket"; the next constant gives "portUnblock/tftp".
     */
    public static final String WS_PORT_UNBLOCK = PORT_UNBLOCK + "/websocket";
    public static final String TFTP_PORT_UNBLOCK = PORT_UNBLOCK + "/tftp";
    public static final String MESSAGE = "message";
    public static final String CLOSE_MESSAGE_BOX = MESSAGE+"/close";
    public static final String DRIVER_INSTALLATION = "driverInstallation";
    public static final String DRIVER_INSTALLATION_STATUS = DRIVER_INSTALLATION + "/status";
    public static final String ENABLE_DRIVER_INSTALLATION = DRIVER_INSTALLATION + "/enable";
    public static final String DISABLE_DRIVER_INSTALLATION = DRIVER_INSTALLATION + "/disable";
    public static final String POST_DEPLOYMENT_UI = "postDeploymentUI";
    public static final String POST_DEPLOYMENT_UI_STATUS = POST_DEPLOYMENT_UI + "/status";
    public static final String ENABLE_POST_DEPLOYMENT_UI = POST_DEPLOYMENT_UI + "/enable";
    public static final String DISABLE_POST_DEPLOYMENT_UI = POST_DEPLOYMENT_UI + "/disable";
    public static final String PASSCODE_POLICY= "passcodePolicy";
	public static final String PASSCODE_LOCK= "passcodeLock";
    public static final String MESSAGE_BANNER = "messageBanner";
    public static final String OSD_META = "osdMeta"; //No I18N
}
