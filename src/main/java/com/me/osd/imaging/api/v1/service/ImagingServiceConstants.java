/*
 * Gathers the shared names and numeric codes of the imaging API. String keys name the fields of
 * image, partition, replication and log records. Int codes cover image types, compression and
 * memory settings, creation and replication states, shrink results, partition types and resource
 * requests. Related codes are grouped into int arrays so that a value can be checked against a
 * set, such as the allowed compression levels or the replication states that are not yet finished.
 * Code groups reuse the same small numbers, so a code only has meaning next to the group it came
 * from.
 */
package com.me.osd.imaging.api.v1.service;

/**
 * Holds only static final fields, so nothing needs an instance of it.
 */
public class ImagingServiceConstants {
	// General Attributes
	public static final String IMAGE_ID = "imageID";
	/**
	 * Plural keys sit beside their singular forms, pairing IMAGE_ID, PARTITION_ID and
	 * REPLICATION_ID with IMAGE_IDS, PARTITION_IDS and REPLICATION_IDS.
	 */
	public static final String IMAGE_IDS = "imageIDs";
	public static final String PARTITION_ID = "partitionID";
	public static final String PARTITION_IDS = "partitionIDs";
	public static final String IMAGE_DETAILS = "imageDetails";
	public static final String DISK_INFO = "diskInfo";
	public static final String IMAGE_NAME = "imageName";
	public static final String IMAGE_TYPE = "imageType";
	public static final String OS_NAME = "osName";
	public static final String IMAGE_PATH = "imagePath";
	public static final String IS_IMAGE_AVAILABLE = "isImageAvailable";
	public static final String PARTITIONS = "partitions";
	public static final String PARTITION_NAME = "partitionName";
	public static final String PARTITION_LETTER = "partitionLetter";
	public static final String PARTITION_TYPE = "partitionType";
	/**
	 * Paired with PARTITION_TYPE, and the same pairing of a key with a _LABEL key appears for
	 * compression level and memory usage.
	 */
	public static final String PARTITION_TYPE_LABEL = "partitionTypeLabel";
	public static final String IS_ENCRYPTED = "isEncrypted";
	public static final String FILE_SYSTEM = "fileSystem";
	public static final String TOTAL_SPACE = "totalSpace";
	public static final String USED_SPACE = "usedSpace";
	public static final String DISK_NUMBER = "diskNumber";
	public static final String PARTITION_NUMBER = "partitionNumber";
	public static final String IS_PARTITION_SHRUNK = "isPartitionShrunk";
	public static final String SIZE_AFTER_SHRUNK = "sizeAfterShrunk";
	public static final String IMAGED_COMPUTER_DETAILS = "imagedComputerDetails";
	public static final String IMAGE_COUNT = "imageCount";
	public static final String IS_IMAGE_PARTITIONS = "isImagePartitions";
	public static final String IS_OS_PARTITION = "isOSPartition";
	public static final String IS_ENCRYPTED_OS_PARTITION = "isEncryptedOSPartition";
	public static final String IS_OFFLINE_IMAGE = "isOfflineImage";
	public static final String IMAGE_REPLICATED_DETAILS = "imageReplicatedDetails";
	public static final String IS_IMAGE_CREATION_IN_PROGRESS = "isImageCreationInProgress";
	public static final String IS_IMAGE_REPLICATION_IN_PROGRESS = "isImageReplicationInProgress";
	public static final String IS_IMAGE_CREATION_TRIED = "isImageCreationTried";
	public static final String IS_IMAGE_CREATED_SUCCESSFULLY = "isImageCreatedSuccessfully";
	public static final String IS_IMAGE_STOP_REQUEST_SENT = "isImageStopRequestSent";
	public static final String IS_IMAGE_PAUSE_REQUEST_SENT = "isImagePauseRequestSent";
	public static final String IS_IMAGE_RESUME_REQUEST_SENT = "isImageResumeRequestSent";
	public static final String IS_IMAGE_RETRY_REQUEST_SENT = "isImageRetryRequestSent";
	public static final String IS_IMAGE_DELETED = "isImageDeleted";
	public static final String IS_IMAGE_REPLICATION_INITIATED = "isImageReplicationInitiated";
	public static final String IMAGE_CREATED_BY = "imageCreatedBy";
	public static final String IMAGE_SETTINGS = "imageSettings";
	public static final String COMPRESSION_LEVEL = "compressionLevel";
	public static final String COMPRESSION_LEVEL_LABEL = "compressionLevelLabel";
	public static final String MEMORY_USAGE = "memoryUsage";
	public static final String MEMORY_USAGE_LABEL = "memoryUsageLabel";
	public static final String IMAGE_STATUS = "imageStatus";
	public static final String IMAGE_REMARKS = "imageRemarks";
	public static final String IMAGE_READKB_URL = "imageReadKBurl";
	public static final String IMAGE_START_TIME = "imageStartTime";
	public static final String IMAGE_COMPLETED_TIME = "imageCompletedTime";
	public static final String IMAGE_DURATION = "imageDuration";
	public static final String IMAGE_SIZE = "imageSize";
	public static final String IS_IMAGE_REPLICATION_STOPPED = "isImageReplicationStopped";
	public static final String IS_IMAGE_REPLICATION_PAUSED = "isImageReplicationPaused";
	public static final String IS_IMAGE_REPLICATION_RESUMED = "isImageReplicationResumed";
	public static final String IS_IMAGE_REPLICATION_DELETED = "isImageReplicationDeleted";
	public static final String DEFAULT_IMAGE_NAME = "defaultImageName";
	public static final String IS_IMAGE_NAME_AVAILABLE = "isImageNameAvailable";
	public static final String IS_IMAGE_FILE_AVAILABLE = "isImageFileAvailable";
	public static final String IS_IMAGE_IN_HIDDEN_SHARE = "isImageInHiddenShare";
	public static final String IS_IMAGE_MOVED = "isImageMoved";
	public static final String IS_IMAGE_MOVE_REQUEST_SENT = "isImageMoveRequestSent";
	public static final String START_OFFSET = "startOffset";
	public static final String END_OFFSET = "endOffset";
	public static final String IS_UPDATES_PENDING = "isUpdatesPending";
	public static final String IS_IMAGE_RECREATE = "isImageRecreate";
	public static final String SHOW_RETRY = "showRetry";
	public static final String REPLICATION_ID = "replicationID";
	public static final String REPLICATION_IDS = "replicationIDs";
	public static final String REPLICATION_STATUS = "replicationStatus";
	public static final String REPLICATION_REMARKS = "replicationRemarks";
	public static final String REPLICATION_TYPE = "replicationType";
	public static final String REPLICATION_START_TIME = "replicationStartTime";
	public static final String REPLICATION_COMPLETED_TIME = "replicationCompletedTime";
	public static final String REPLICATION_DURATION = "replicationDuration";
	public static final String OVERALL_PROGRESS = "overallProgress";
	public static final String PARTITIONS_PROGRESS = "partitionsProgress";

	// Image Creation related Constants
	public static final String IMAGE_SUFFIX = "image-suffix";
	/**
	 * The prefix and extension are plain text pieces, and the extension carries its own leading
	 * period.
	 */
	public static final String IMAGE_NAME_PREFIX = "Image";
	public static final String IMAGE_FILE_EXTENSION = ".osdi";
	public static final String ONLINE_IMAGE_TYPE = "online";
	public static final String OFFLINE_IMAGE_TYPE = "offline";
	/**
	 * Upper bound on the characters in an image name, so a name of 101 characters is past it.
	 */
	public static final int IMAGE_NAME_MAX_LENGTH = 100;
	/**
	 * Both bracket classes are negated, so the pattern lists the characters a name may hold rather
	 * than those it may not. Only the start is anchored, so a full-match check on the whole input
	 * is needed. Under such a check "disk:1" fails at the colon, while "disk 1" passes.
	 */
	public static final String IMAGE_NAME_DISALLOWED_CHARS = "^[^.\\\\/:*?\"<>|]?[^\\\\/:*?\"<>|]*"; // Don't allow backslash, forward slash, colon, asterisk,
	// question mark, double quotes, greater than, lesser than and pipe (|). The name may not start with a period.
	public static final int ONLINE_IMAGE = 1;
	public static final int OFFLINE_IMAGE = 2;
	public static final int[] IMAGE_TYPES = { ONLINE_IMAGE, OFFLINE_IMAGE };
	/**
	 * Compression levels run from 0 to 3 with no gaps, and AVAILABLE_COMPRESSION_LEVELS lists them
	 * in that order.
	 */
	public static final int NO_COMPRESSION_LEVEL = 0;
	public static final int LOW_COMPRESSION_LEVEL = 1;
	public static final int MEDIUM_COMPRESSION_LEVEL = 2;
	public static final int HIGH_COMPRESSION_LEVEL = 3;
	public static final int[] AVAILABLE_COMPRESSION_LEVELS = { NO_COMPRESSION_LEVEL, LOW_COMPRESSION_LEVEL, MEDIUM_COMPRESSION_LEVEL, HIGH_COMPRESSION_LEVEL };
	/**
	 * Memory usage starts at 0, unlike the image types, so a stored 0 reads as LOW_MEMORY_USAGE.
	 */
	public static final int LOW_MEMORY_USAGE = 0;
	public static final int MEDIUM_MEMORY_USAGE = 1;
	public static final int HIGH_MEMORY_USAGE = 2;
	public static final int[] AVAILABLE_MEMORY_USAGE = { LOW_MEMORY_USAGE, MEDIUM_MEMORY_USAGE, HIGH_MEMORY_USAGE };
	/**
	 * Creation state codes run from -1 to 9. Replication uses its own numbering below, where
	 * stopped, for example, is 3 rather than 5.
	 */
	public static final int IMAGE_NOT_STARTED = -1;
	public static final int IMAGE_FAILED = 0;
	public static final int IMAGE_SUCCESS = 1;
	public static final int IMAGE_IN_PROGRESS = 2;
	public static final int IMAGE_INTERRUPTED = 3;
	public static final int IMAGE_PAUSED = 4;
	public static final int IMAGE_STOPPED = 5;
	public static final int IMAGE_PAUSING = 6;
	public static final int IMAGE_STOPPING = 7;
	public static final int IMAGE_RESUMING = 8;
	public static final int IMAGE_RETRYING = 9;
	/**
	 * ACTIVE_IMAGE and INACTIVE_IMAGE reuse 1 and 2, the same ints as IMAGE_SUCCESS and
	 * IMAGE_IN_PROGRESS.
	 */
	public static final int ACTIVE_IMAGE = 1;
	public static final int INACTIVE_IMAGE = 2;
	/**
	 * As ints this array is {1, 0, 2, -1}, so a code of 2 falls inside the filter whether it is
	 * read as INACTIVE_IMAGE or as IMAGE_IN_PROGRESS.
	 */
	public static final int[] IMAGE_STATUS_FILTER = { IMAGE_SUCCESS, IMAGE_FAILED, INACTIVE_IMAGE, IMAGE_NOT_STARTED };
	/**
	 * Holds every creation status except IMAGE_FAILED and IMAGE_STOPPED. It includes not started
	 * and interrupted.
	 */
	public static final int[] IMAGE_CREATION_SUCCESS_INPROGRESS = { IMAGE_NOT_STARTED, IMAGE_SUCCESS, IMAGE_IN_PROGRESS, IMAGE_INTERRUPTED, IMAGE_PAUSED, IMAGE_PAUSING, IMAGE_RESUMING, IMAGE_STOPPING, IMAGE_RETRYING };

	// Image Replication related Constants
	public static final int IMAGE_REPLICATION_SGS_SYNC_INPROGESS = -4;
	/**
	 * Replication codes, together with the -4 code above, form one contiguous range from -4 up to
	 * 7, which is twelve states with no gaps.
	 */
	public static final int IMAGE_REPLICATION_RESTART_REQUIRED = -3;
	public static final int IMAGE_REPLICATION_DELETED = -2;
	public static final int IMAGE_REPLICATION_NOT_STARTED = -1;
	public static final int IMAGE_REPLICATION_FAILED = 0;
	public static final int IMAGE_REPLICATION_SUCCESS = 1;
	public static final int IMAGE_REPLICATION_IN_PROGRESS = 2;
	public static final int IMAGE_REPLICATION_STOPPED = 3;
	public static final int IMAGE_REPLICATION_PAUSED = 4;
	public static final int IMAGE_REPLICATION_STOPPING = 5;
	public static final int IMAGE_REPLICATION_PAUSING = 6;
	public static final int IMAGE_REPLICATION_RESUMING = 7;
	/**
	 * File availability of a replicated image uses its own three codes, -1, 0 and 1, which overlap
	 * the replication state codes of the same values.
	 */
	public static final int REPLICATED_IMAGE_FILE_DELETED = -1;
	public static final int REPLICATED_IMAGE_FILE_NOT_AVAILABLE = 0;
	public static final int REPLICATED_IMAGE_FILE_AVAILABLE = 1;
	/**
	 * Holds eight of the twelve replication states, leaving out FAILED (0), SUCCESS (1), STOPPED
	 * (3) and DELETED (-2).
	 */
	public static final int[] NON_TERMINATED_REPLICATIONS = { IMAGE_REPLICATION_SGS_SYNC_INPROGESS, IMAGE_REPLICATION_RESTART_REQUIRED, IMAGE_REPLICATION_NOT_STARTED, IMAGE_REPLICATION_IN_PROGRESS, IMAGE_REPLICATION_PAUSED, IMAGE_REPLICATION_STOPPING, IMAGE_REPLICATION_PAUSING, IMAGE_REPLICATION_RESUMING };
	/**
	 * Holds the same eight codes plus IMAGE_REPLICATION_SUCCESS, so failed, stopped and deleted
	 * replications are the only states outside it.
	 */
	public static final int[] SUCCESS_INPROGRESS_REPLICATIONS = { IMAGE_REPLICATION_SGS_SYNC_INPROGESS, IMAGE_REPLICATION_RESTART_REQUIRED, IMAGE_REPLICATION_NOT_STARTED, IMAGE_REPLICATION_IN_PROGRESS, IMAGE_REPLICATION_PAUSED, IMAGE_REPLICATION_STOPPING, IMAGE_REPLICATION_PAUSING, IMAGE_REPLICATION_RESUMING, IMAGE_REPLICATION_SUCCESS };

	// Partition Shrink related Constants
	public static final int SHRINK_SUCCESS = 1;
	/**
	 * Shrink results use the sign for the outcome and the magnitude for the action: 1 and -1 for a
	 * shrink, 2 and -2 for reverting one.
	 */
	public static final int SHRINK_REVERT_SUCCESS = 2;
	public static final int SHRINK_FAILED = -1;
	public static final int SHRINK_REVERT_FAILED = -2;

	// Partition Types Constants
	public static final int NORMAL_PARTITION = 0;
	/**
	 * Partition types run from 0 to 2 and are also listed in PARTITION_TYPES; a value of 1 marks
	 * OS_PARTITION.
	 */
	public static final int OS_PARTITION = 1;
	public static final int INTERNAL_PARTITION = 2;
	public static final int[] PARTITION_TYPES = { NORMAL_PARTITION, OS_PARTITION, INTERNAL_PARTITION };

	//Imaging Log Constants
	public static final String IS_IMAGE_LOG_AVAILABLE = "isImageLogAvailable";
	/**
	 * Folder and base file name strings for imaging logs, beside the keys for log availability,
	 * the file list and the content.
	 */
	public static final String IMAGING_LOGS_FOLDER = "imagingLogs";
	public static final String IMAGING_LOGS_FILE = "imaging";
	public static final String IMAGING_LOG_FILES = "imagingLogFiles";
	public static final String IMAGING_LOG_CONTENT = "imagingLogContent";

	// Requests sent to a computer (OSDResourceRequest). REQUEST_TYPE is one of these names, which are also the
	// states whose wait can time out; "agentCopy" is a copy sent through the agent. STATUS: 0 failed, 1 succeeded.
	public static final String[] RESOURCE_REQUEST_TYPES = { "copy", "agentCopy", "validate", "install", "uninstall", "diskInfo", "shrinkAvailability", "shrink" };
	/**
	 * -1 comes before any request is sent, so the remaining codes, 1 to 3, describe a request that
	 * has already gone out.
	 */
	public static final int REQUEST_NOT_SENT = -1;
	public static final int REQUEST_SUCCESS = 1;
	public static final int REQUEST_IN_PROGRESS = 2;
	public static final int REQUEST_TIMED_OUT = 3;
}
