/*
 * Defines the vendor media type strings that the common OS deployer endpoints produce or consume,
 * one per request or response shape. Each value follows "application/<name>.v1+json": the "+json"
 * suffix marks a JSON body and the ".v1" part carries the version, so a changed payload shape
 * would need a new string. Features with status, enable and disable endpoints have a matching trio
 * of types here.
 */
package com.me.osd.common.core;

public class OSDCommonMimeTypes {
	
    public static final String ALERT_STATUS_JSON = "application/alertStatus.v1+json";
    public static final String ALERT_DISABLED_STATUS_JSON = "application/alertDisabledStatus.v1+json";
    public static final String PXE_SERVER_STATUS_JSON = "application/pxeServerStatus.v1+json";
    public static final String PXE_SERVER_STARTED_STATUS_JSON = "application/pxeServerStartedStatus.v1+json";
    public static final String PXE_SERVER_STOPPED_STATUS_JSON = "application/pxeServerStoppedStatus.v1+json";
    public static final String SERVER_INFO_JSON = "application/serverInfo.v1+json";
    public static final String SERVER_DOMAIN_INFO_JSON = "application/serverDomainInfo.v1+json";
    public static final String SERVER_INFO_UPDATE_STATUS_JSON = "application/serverInfoUpdateStatus.v1+json";
    /**
     * Subtype names are shortened from the constant names ("autoDriverColl", "compNameADCheck"),
     * so match a client by the string value, not the constant name.
     */
    public static final String AUTOMATIC_DRIVER_COLLECTION_STATUS_JSON = "application/autoDriverCollStatus.v1+json";
    public static final String AUTOMATIC_DRIVER_COLLECTION_ENABLED_STATUS_JSON = "application/autoDriverCollEnabledStatus.v1+json";
    public static final String AUTOMATIC_DRIVER_COLLECTION_DISABLED_STATUS_JSON = "application/autoDriverCollDisabledStatus.v1+json";
    public static final String COMPUTER_NAME_AD_CHECK_STATUS_JSON = "application/compNameADCheckStatus.v1+json";
    public static final String COMPUTER_NAME_AD_CHECK_ENABLED_STATUS_JSON = "application/compNameADCheckEnabledStatus.v1+json";
    public static final String COMPUTER_NAME_AD_CHECK_DISABLED_STATUS_JSON = "application/compNameADCheckDisabledStatus.v1+json";
    public static final String SUBNET_RANGES_JSON = "application/subnetRanges.v1+json";
    public static final String PAGE_CLICK_STATUS_JSON = "application/pageClickStatus.v1+json";
    public static final String EXTERNAL_DISK_DRIVE_INFO_JSON = "application/externalDiskDriveInfo.v1+json";
    /**
     * This constant name lacks the _JSON ending the others carry, yet its value is still a "+json"
     * type.
     */
    public static final String DRIVERS_AVAILABILITY_STATUS = "application/driversAvailabilityStatus.v1+json";
    public static final String OSD_ADDON_STATUS_JSON = "application/osdAddonStatus.v1+json";
    /**
     * The constant names say ENABLE and DISABLE while the values say "Enabled" and "Disabled".
     */
    public static final String OSD_ADDON_ENABLE_STATUS_JSON = "application/osdAddonEnabledStatus.v1+json";
    public static final String OSD_ADDON_DISABLE_STATUS_JSON = "application/osdAddonDisabledStatus.v1+json";        
    public static final String WEB_SOCKET_PORT_UNBLOCK_STATUS_JSON = "application/wsPortUnblockStatus.v1+json";
    public static final String TFTP_PORT_UNBLOCK_STATUS_JSON = "application/tftpPortUnblockStatus.v1+json";
    public static final String OSD_MSG_BOX_CLOSED_STATUS_JSON = "application/msgBoxClosedStatus.v1+json";
    public static final String DRIVER_INSTALLATION_STATUS_JSON = "application/driverInstallationStatus.v1+json";
    public static final String DRIVER_INSTALLATION_ENABLED_STATUS_JSON = "application/driverInstallationEnabledStatus.v1+json";
    public static final String DRIVER_INSTALLATION_DISABLED_STATUS_JSON = "application/driverInstallationDisabledStatus.v1+json";
    public static final String POST_DEPLOYMENT_UI_STATUS_JSON = "application/postDeploymentUIStatus.v1+json";
    public static final String POST_DEPLOYMENT_UI_ENABLED_STATUS_JSON = "application/postDeploymentUIEnabledStatus.v1+json";
    public static final String POST_DEPLOYMENT_UI_DISABLED_STATUS_JSON = "application/postDeploymentUIDisabledStatus.v1+json";
    /**
     * Read and write forms of a resource are told apart by a "get" or "post" prefix in the
     * subtype: PASSCODE_POLICY_JSON is the "get" form and PASSCODE_POLICY_DETAILS_JSON the "post"
     * form, and the passcode lock pair follows the same rule.
     */
    public static final String PASSCODE_POLICY_JSON = "application/getPasscodePolicyDetails.v1+json";
    public static final String PASSCODE_POLICY_DETAILS_JSON = "application/postPasscodePolicyDetails.v1+json";
    public static final String PASSCODE_LOCK_JSON = "application/passcodeLockStatus.v1+json";
    public static final String PASSCODE_LOCK_JSON_DETAILS = "application/postPasscodeLockStatus.v1+json";
    /**
     * Status and update bodies for the message banner are separate types, as with server info
     * above.
     */
    public static final String MESSAGE_BANNER_STATUS_JSON = "application/messageBannerStatus.v1+json";
    public static final String MESSAGE_BANNER_UPDATE_JSON = "application/messageBannerUpdateStatus.v1+json";
    public static final String OSD_META_JSON = "application/osdMeta.v1+json";
}
