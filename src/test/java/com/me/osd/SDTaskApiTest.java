/*
 * Drives the SD task REST endpoints under osdeployer/sdTasks end to end through the ApiTestSupport
 * helpers: call sends a request, json parses the reply, error expects a given error code, and sql
 * and value write and read the database directly. The @BeforeAll step seeds two templates, one
 * image with one partition and three PE media rows. It also writes a boot.wim file into the
 * temporary folder of media 1, so that archive creation has something to pack. Each test creates
 * its tasks under names no other test uses, because a clashing name is refused with OSDSDTASK0001.
 */
package com.me.osd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.Row;
import com.me.osd.server.util.OSDPEMediaUtil;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SDTaskApiTest extends ApiTestSupport {

	/**
	 * Content type sent with every create and modify body.
	 */
	private static final String DETAILS = "application/SDTaskDetails.v1+json";

	@BeforeAll
	static void rows() throws Exception {
		// Template 2 points at image 9, which has no ImageDetails row; the image test uses it to
		// get OSDIMAGE0001. Of the media, 1 serves for tasks and archives, 2 is refused for a
		// task, and 3 is accepted for a task but refused for an archive.
		sql("INSERT INTO DeploymentTemplate (TEMPLATE_ID, STATUS, CUSTOMER_ID, TEMPLATE_NAME, IMAGE_ID) VALUES (1, 1, 1, 'Win11', 1), (2, 1, 1, 'NoImage', 9)",
				"INSERT INTO ImageDetails (IMAGE_ID, STATUS, CUSTOMER_ID, IMAGE_NAME, IMAGE_TYPE, CAPTURED_OS, IMAGE_SIZE) VALUES (1, 1, 1, 'Win11-Image', 2, 'Windows 11', 2048)",
				"INSERT INTO ImagePartitionDetails (PARTITION_ID, IMAGE_ID, PARTITION_NAME, PARTITION_LETTER, PARTITION_TYPE, FILE_SYSTEM, TOTAL_SPACE, USED_SPACE, DISK_NUMBER) VALUES (1, 1, 'System', 'C', 1, 'NTFS', 4096, 1024, 0)",
				"INSERT INTO PEMediaDetails (PE_MEDIA_ID, MEDIA_STATUS, CUSTOMER_ID, PE_MEDIA_NAME, PE_MEDIA_TYPE) VALUES (1, 2, 1, 'USB-1', 2), (2, 1, 1, 'USB-2', 2), (3, -1, 1, 'USB-3', 2)");
		// Only the key and customer of media 1 are set; they are what locate its temporary folder
		// for the boot.wim file checked in the archive test.
		Row mediaRow = new Row("PEMediaDetails");
		mediaRow.set("PE_MEDIA_ID", 1L);
		mediaRow.set("CUSTOMER_ID", 1L);
		File media = new File(OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(mediaRow), "sources/boot.wim");
		// Creates the sources folder, without which writeString would fail.
		media.getParentFile().mkdirs();
		Files.writeString(media.toPath(), "boot image");
	}

	/**
	 * Builds the JSON by concatenation, so name must not contain quotes or backslashes; mediaID is
	 * sent as a string such as "1", template 1 is fixed, and auth code 123456 is what the first
	 * test reads back.
	 */
	private static String body(String name, Object mediaID) {
		return "{\"sdTaskName\":\"" + name + "\",\"templateID\":\"1\",\"mediaId\":\"" + mediaID + "\",\"sdTaskAuthCode\":\"123456\"}";
	}

	/**
	 * Fails with the response body as message unless creation succeeded, then returns the
	 * generated task ID.
	 */
	private static long create(String name, Object mediaID) throws Exception {
		HttpResponse<String> created = call("POST", "osdeployer/sdTasks", DETAILS, body(name, mediaID));
		assertEquals(true, json(created).getBoolean("sdTaskCreatedStatus"), created.body());
		return json(created).getLong("sdTaskID");
	}

	@Test
	void createThenReadStatusDetailsNamesAndAuthCode() throws Exception {
		// Both reads come before this test creates its task; the auth code only has to be six
		// digits.
		assertEquals("SDTask-1", json(call("GET", "osdeployer/sdTasks/defaultName", null, null)).getString("defaultSDTaskName"));
		assertTrue(json(call("GET", "osdeployer/sdTasks/authCode", null, null)).getString("sdTaskAuthCode").matches("\\d{6}"));
		long id = create("Branch USB", 1);
		assertEquals(true, json(call("GET", "osdeployer/sdTasks/status", null, null)).getBoolean("isSDTaskCreated"));
		// The X-Customer header switches to customer 2, who has no task, so the same call answers
		// false.
		assertEquals(false, json(call("GET", "osdeployer/sdTasks/status", null, null, "X-Customer", "2")).getBoolean("isSDTaskCreated"));
		JSONObject details = json(call("GET", "osdeployer/sdTasks/" + id, null, null));
		assertEquals("Branch USB", details.getString("sdTaskName"));
		assertEquals("Win11", details.getString("templateName"));
		assertEquals("USB-1", details.getString("mediaName"));
		assertEquals("admin", details.getString("createdBy"));
		assertEquals("123456", json(call("GET", "osdeployer/sdTasks/" + id + "/authCode", null, null)).getString("sdTaskAuthCode"));
		// The name check ignores case: "branch usb" clashes with the stored "Branch USB", while
		// "Other" is free.
		assertEquals(false, json(call("GET", "osdeployer/sdTasks/checkName?sdTaskName=branch%20usb", null, null)).getBoolean("isSDTaskNameAvailable"));
		assertEquals(true, json(call("GET", "osdeployer/sdTasks/checkName?sdTaskName=Other", null, null)).getBoolean("isSDTaskNameAvailable"));
		assertEquals(1L, value("SELECT COUNT(*) FROM EventLog WHERE REMARKS_KEY = 'osd.sdtask.CREATE_SDTASK_EVENT' AND REMARKS_ARGS = 'Branch USB'"));

		// Creating with surrounding spaces and other case is still a clash, so names are compared
		// trimmed as well as case-insensitively.
		error(call("POST", "osdeployer/sdTasks", DETAILS, body(" BRANCH usb ", 1)), "OSDSDTASK0001");
		// A body without mediaId, and below a check without its query parameter, both give
		// GENERIC0003.
		error(call("POST", "osdeployer/sdTasks", DETAILS, "{\"sdTaskName\":\"New\",\"templateID\":\"1\",\"sdTaskAuthCode\":\"1\"}"), "GENERIC0003");
		error(call("GET", "osdeployer/sdTasks/checkName", null, null), "GENERIC0003");

		// The media of a task may carry computer settings of the customer.
		sql("INSERT INTO MACToComputerSettings (COMPUTER_SETTINGS_ID, CUSTOMER_ID, COMPUTER_NAME) VALUES (5, 1, 'PC-5'), (6, 2, 'PC-6')");
		// Appends computerSettingsIDs by replacing the body's closing brace; setting 5 belongs to
		// customer 1 and is linked.
		call("PUT", "osdeployer/sdTasks/" + id, DETAILS, body("Branch USB", 1).replace("}", ",\"computerSettingsIDs\":[5]}"));
		assertEquals(5L, value("SELECT COMPUTER_SETTINGS_ID FROM SDTaskToComputerSettingsRel WHERE SD_TASK_ID = " + id));
		// Setting 6 belongs to customer 2, so a list holding it is refused as a whole.
		error(call("PUT", "osdeployer/sdTasks/" + id, DETAILS, body("Branch USB", 1).replace("}", ",\"computerSettingsIDs\":[5,6]}")), "OSDCOMPSETTINGS0001");
	}

	@Test
	void modifyThenDeleteOneAndSeveral() throws Exception {
		long first = create("First", 1);
		long second = create("Second", 1);
		long third = create("Third", 1);
		HttpResponse<String> modified = call("PUT", "osdeployer/sdTasks/" + first, DETAILS, body("First renamed", 3));
		assertEquals(true, json(modified).getBoolean("sdTaskCreatedStatus"), modified.body());
		JSONObject details = json(call("GET", "osdeployer/sdTasks/" + first, null, null));
		assertEquals("First renamed", details.getString("sdTaskName"));
		// The modify moved the task from media 1 to media 3.
		assertEquals(3, details.getInt("mediaId"));
		// Keeping its own name is no clash; taking another task's name is.
		assertEquals(200, call("PUT", "osdeployer/sdTasks/" + first, DETAILS, body("First renamed", 3)).statusCode());
		error(call("PUT", "osdeployer/sdTasks/" + first, DETAILS, body("Second", 3)), "OSDSDTASK0001");

		assertEquals(true, json(call("DELETE", "osdeployer/sdTasks/" + first, null, null)).getBoolean("sdTaskDeleteStatus"));
		// Bulk delete takes the IDs as strings under its own content type.
		HttpResponse<String> deleted = call("DELETE", "osdeployer/sdTasks", "application/sdTaskIDs.v1+json", "{\"sdTaskIDs\":[\"" + second + "\",\"" + third + "\"]}");
		assertEquals(true, json(deleted).getBoolean("sdTaskDeleteStatus"), deleted.body());
		assertEquals(0L, value("SELECT COUNT(*) FROM SDTaskDetails WHERE SD_TASK_ID IN (" + first + ", " + second + ", " + third + ")"));
		// One event records both names joined by a comma, read from the newest delete event.
		assertEquals("Second,Third", value("SELECT REMARKS_ARGS FROM EventLog WHERE REMARKS_KEY = 'osd.sdtask.DELETE_SDTASK_EVENT' ORDER BY EVENT_LOG_ID DESC LIMIT 1"));
		error(call("GET", "osdeployer/sdTasks/" + first, null, null), "OSDSDTASK0003");
	}

	@Test
	void mediaArchiveIsZippedThenDownloadedWithTheTool() throws Exception {
		long id = create("Archive", 1);
		// Before createMedia has run there is no archive, so download gives OSDSDTASK0005.
		error(call("GET", "osdeployer/sdTasks/" + id + "/mediaDownload", null, null), "OSDSDTASK0005");
		JSONObject created = json(call("GET", "osdeployer/sdTasks/" + id + "/createMedia", null, null));
		assertEquals(true, created.getBoolean("sdMediaZipCreationStatus"), created.toString());
		// The archive path is relative to the working folder and named after the task, e.g. task 7
		// gives SDMedia-7.zip.
		File archive = new File("OSDeployer/SDMedia/SDMedia-" + id + ".zip");
		try (ZipFile zip = new ZipFile(archive)) {
			assertTrue(zip.getEntry("sources/boot.wim") != null);
		}
		HttpResponse<String> download = call("GET", "osdeployer/sdTasks/" + id + "/mediaDownload", null, null);
		assertEquals(200, download.statusCode());
		assertTrue(download.headers().firstValue("Content-Disposition").get().contains("SDMedia-" + id + ".zip"));
		// "PK" is the signature every zip file starts with.
		assertTrue(download.body().startsWith("PK"));
		assertEquals("admin", value("SELECT DOWNLOADED_BY FROM SDMediaDownloadDetails WHERE SD_TASK_ID = " + id));

		HttpResponse<String> tool = call("GET", "osdeployer/sdTasks/" + id + "/toolDownload", null, null);
		// The tool download's body must equal the tool file's content read as text; the mapping
		// row ties the download to media 1 of the task.
		assertEquals(Files.readString(new File("OSDeployer/tools/SDDeploymentTool.exe").toPath()), tool.body());
		assertEquals(1L, value("SELECT COUNT(*) FROM ToolDownloadToMediaMapping WHERE PE_MEDIA_ID = 1 AND DOWNLOADED_BY = 'admin'"));

		// A modified task must have its archive made again.
		call("PUT", "osdeployer/sdTasks/" + id, DETAILS, body("Archive", 1));
		// The modify removed the archive, so download fails again until createMedia runs.
		assertTrue(!archive.exists());
		error(call("GET", "osdeployer/sdTasks/" + id + "/mediaDownload", null, null), "OSDSDTASK0005");
	}

	@Test
	void imageDetailsOfTheTemplatesImage() throws Exception {
		long id = create("Image", 1);
		JSONObject image = json(call("GET", "osdeployer/sdTasks/" + id + "/imageDetails", null, null));
		assertEquals("Win11-Image", image.getString("imageName"));
		assertEquals("Windows 11", image.getString("osName"));
		// The stored size 2048 is shown as "2.00 KB".
		assertEquals("2.00 KB", image.getString("imageSize"));
		JSONObject partition = image.getJSONArray("partitions").getJSONObject(0);
		assertEquals("C", partition.getString("partitionLetter"));
		assertEquals(true, partition.getBoolean("isOSPartition"));
		// Points the task at template 2, whose image 9 has no details row.
		sql("UPDATE SDTaskDetails SET TEMPLATE_ID = 2 WHERE SD_TASK_ID = " + id);
		error(call("GET", "osdeployer/sdTasks/" + id + "/imageDetails", null, null), "OSDIMAGE0001");
	}

	@Test
	void onlyAUsableUsbMediaServesAndOnlyACreatedOneIsArchived() throws Exception {
		// Media 2 cannot serve a task, so creation fails and no task is made.
		error(call("POST", "osdeployer/sdTasks", DETAILS, body("Busy media", 2)), "OSDSDTASK0002");
		long id = create("Outdated media", 3);
		// Media 3 is accepted for the task but not for archive creation.
		error(call("GET", "osdeployer/sdTasks/" + id + "/createMedia", null, null), "OSDSDTASK0004");
	}
}
