/*
 * Holds the relative REST path segments for the media module: WinPE tool downloads, and per-media
 * actions such as publish, copy, download, status and replication. Some constants are joined from
 * others by string concatenation, so "winPeTools" + DOWNLOAD + "/defaultSettings" yields
 * "winPeTools/download/defaultSettings".
 */
package com.me.osd.common.core;

public class MediaAPIPaths {
    public static final String MEDIA_MODULE = "osdeployer/media" ;
    public static final String MEDIA_AVAILABILITY_STATUS = "status" ;
    public static final String WIN_PE_TOOLS = "winPeTools";
    public static final String WIN_PE_VERSION_DETAILS = "winPeTools/{winPeVersion}" ;
    public static final String WIN_PE_VERSION = "winPeTools/versions";
    public static final String DOWNLOAD = "/download";
    public static final String WIN_PE_DOWNLOAD_DEFAULT_SETTINGS = "winPeTools"+DOWNLOAD+"/defaultSettings" ;
    /**
     * Matches the prefix used to build WIN_PE_DOWNLOAD_DEFAULT_SETTINGS, but is written out rather
     * than composed from DOWNLOAD.
     */
    public static final String WIN_PE_DOWNLOAD = "winPeTools/download" ;
    public static final String WIN_PE_DOWNLOAD_STATUS = "winPeTools/download/status";
	public static final String WIN_PE_DOWNLOAD_STOP = "winPeTools/download/stop";
    /**
     * Segments in braces are path template variables; MEDIA_ID prefixes the per-media paths below,
     * so MEDIA_PUBLISH is "/{mediaId}/publish".
     */
    public static final String MEDIA_ID = "/{mediaId}" ;
    public static final String TASK_ID = "/{taskId}" ;
    public static final String MEDIA_PUBLISH = MEDIA_ID+"/publish" ;
    public static final String MEDIA_COPY = MEDIA_ID+"/copy" ;
    public static final String MEDIA_DOWNLOAD = MEDIA_ID+DOWNLOAD ;
    public static final String MEDIA_CREATE_ZIP_FILE = MEDIA_ID+"/createZipFile" ;
    public static final String DEFAULT_MEDIA_NAME = "/defaultMediaName" ;
    public static final String MEDIA_STATUS = MEDIA_ID+"/status" ;
    public static final String LATEST_MEDIA_VERSION = "/latestMediaVersion" ;
    public static final String MEDIA_REPLICATION = MEDIA_ID+"/replicate" ;
    public static final String MEDIA_RETRY_REPLICATION = TASK_ID+"/retryReplication" ;
    public static final String MEDIA_REPLICATION_IN_PROGRESS_STATUS = MEDIA_ID+"/replicationStatus" ;
    public static final String STOP_MEDIA_REPLICATION = MEDIA_ID+"/stopReplication" ;
	public static final String PUBLISHED_PXE_MEDIA = "/{remoteOfficeId}/publishedPxeMedia" ;
	public static final String ASSOCIATED_MEDIA = "associatedMedia";
    /**
     * Spells out the "/{mediaId}" prefix instead of using MEDIA_ID, so renaming that variable must
     * be repeated here.
     */
    public static final String TOOL_DOWNLOAD="/{mediaId}/toolDownload";
}
