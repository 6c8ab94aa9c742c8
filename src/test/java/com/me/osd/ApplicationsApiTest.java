package com.me.osd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.stub.DistributionServerStandIn;

import java.io.File;
import java.net.http.HttpResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class ApplicationsApiTest extends ApiTestSupport {

	private static final String DETAILS = "application/applicationsDetails.v1+json";

	static {
		// Points the upload folder setting at target/test-uploads for the tests of this class;
		// removeFolders clears it again.
		System.setProperty("osd.upload.dir", "target/test-uploads");
	}

	@AfterAll
	static void removeFolders() throws Exception {
		System.clearProperty("osd.upload.dir");
		// Removes the repository folder the tests expect added applications' files to be stored
		// in.
		FileUtils.deleteDirectory(new File("repository"));
	}

	private static long upload(String name, String content) throws Exception {
		// The response status is not checked here; a failed upload shows up as a missing fileID
		// when getLong reads it.
		return json(upload("files?module=OSD_Applications", "file", name, content)).getLong("fileID");
	}

	/**
	 * Builds the add or modify body, e.g. app("Office", "setup.exe /s", 30, 5, 6) gives name
	 * Office, type 2, timeout 30, files [{fileID 5}, {fileID 6}] and the command. A null command
	 * leaves the key out, which the NoCommand case relies on.
	 */
	private static String app(String name, String command, int timeOut, long... fileIDs) {
		JSONArray files = new JSONArray();
		for (long fileID : fileIDs) {
			files.put(new JSONObject().put("fileID", fileID));
		}
		JSONObject app = new JSONObject().put("applicationsName", name).put("applicationsType", 2).put("applicationsTimeOut", timeOut).put("applicationsFiles", files);
		return (command == null ? app : app.put("applicationsCommand", command)).toString();
	}

	/**
	 * Every application added this way has command "setup.exe /s" and timeout 30; the add must
	 * report success, and its new id is returned.
	 */
	private static long add(String name, long... fileIDs) throws Exception {
		HttpResponse<String> added = call("POST", "osdeployer/applications", DETAILS, app(name, "setup.exe /s", 30, fileIDs));
		assertTrue(json(added).getBoolean("applicationsAddedStatus"), added.body());
		return json(added).getLong("applicationsID");
	}

	@Test
	void addedApplicationIsListedDetailedAndStored() throws Exception {
		assertTrue(json(call("GET", "osdeployer/applications/defaultName", null, null)).getString("defaultApplicationName").startsWith("Application-"));
		long id = add("Office", upload("a.txt", "12345"), upload("b.txt", "678"));
		assertTrue(call("GET", "osdeployer/applications", null, null).body().contains("\"applicationsName\":\"Office\""));
		assertTrue(json(call("GET", "osdeployer/applications/status", null, null)).getBoolean("isApplicationsAdded"));
		JSONObject details = json(call("GET", "osdeployer/applications/" + id, null, null));
		assertEquals("Office", details.getString("applicationsName"));
		assertEquals(2, details.getInt("applicationsType"));
		assertEquals("setup.exe /s", details.getString("applicationsCommand"));
		assertEquals(30, details.getInt("applicationsTimeOut"));
		// The uploads hold "12345" (5 bytes) and "678" (3 bytes), so the total is 8, shown in
		// bytes because it stays below 1024.
		assertEquals("8 bytes", details.getString("applicationsSize"));
		assertEquals(2, details.getJSONArray("applicationsFiles").length());
		assertTrue(details.getJSONArray("applicationsFiles").toString().contains("\"fileSize\":\"5 bytes\""));
		assertTrue(new File("repository/1/osduploads/Office/a.txt").isFile());
		assertTrue(new File("repository/1/osduploads/Office/b.txt").isFile());
		// Asking with "office" finds "Office" taken, so the name check ignores case.
		assertFalse(json(call("GET", "osdeployer/applications/checkName?applicationsName=office", null, null)).getBoolean("isApplicationNameAvailable"));

		long fileID = upload("c.txt", "c");
		// Without a command the add fails with the generic error; a timeout of 121 fails too,
		// while 30 and 40 elsewhere pass.
		error(call("POST", "osdeployer/applications", DETAILS, app("NoCommand", null, 30, fileID)), "GENERIC0003");
		error(call("POST", "osdeployer/applications", DETAILS, app("LongWait", "run.cmd", 121, fileID)), "OSDAPPLICATIONS0009");
	}

	@Test
	void defaultNamePassesOverNamesInUse() throws Exception {
		String suggested = json(call("GET", "osdeployer/applications/defaultName", null, null)).getString("defaultApplicationName");
		// With a suggestion of Application-3, next is 4: the test adds Application-4 and
		// application-5 and expects Application-6, so a name in use differing only in case still
		// counts.
		int next = Integer.parseInt(suggested.substring("Application-".length())) + 1;
		add("Application-" + next, upload("n.txt", "n"));
		add("application-" + (next + 1), upload("m.txt", "m"));
		String name = json(call("GET", "osdeployer/applications/defaultName", null, null)).getString("defaultApplicationName");
		assertEquals("Application-" + (next + 2), name);
		assertTrue(json(call("GET", "osdeployer/applications/checkName?applicationsName=" + name, null, null)).getBoolean("isApplicationNameAvailable"));
	}

	@Test
	void modifiedApplicationChangesFilesDescriptionAndInstallOrder() throws Exception {
		long keep = upload("keep.txt", "k");
		// Added as "Tools", the name its folder and the later file checks keep using.
		long id = add("Tools", keep, upload("old.txt", "o"));
		// A template in use lists a driver (order 1) and this application; it moves behind the driver.
		sql("INSERT INTO OSDPackage (PACKAGE_ID, PACKAGE_NAME, PACKAGE_TYPE, IS_DELETED) VALUES (9001, 'Driver', 1, 0)",
				"INSERT INTO DeploymentTemplate (TEMPLATE_ID, STATUS, CUSTOMER_ID) VALUES (9001, 1, 1)",
				"INSERT INTO PostDeploymentActions (ACTIONS_ID, TEMPLATE_ID) VALUES (9001, 9001)",
				"INSERT INTO PackageToTemplateMapping (PACKAGE_MAPPING_ID, PACKAGE_ID, ACTIONS_ID) VALUES (9001, 9001, 9001), (9002, " + id + ", 9001)",
				"INSERT INTO PackageInstallOrder (PACKAGE_MAPPING_ID, PACKAGE_INSTALL_ORDER) VALUES (9001, 1), (9002, 1)");
		// The name is not modified: a request naming it otherwise still fills the stored folder.
		JSONObject change = new JSONObject(app("Toolbox", "setup.exe", 40, keep, upload("new.txt", "nn")))
				.put("applicationsType", 1).put("applicationsDescription", "Admin tools").put("removedFiles", new JSONArray().put("old.txt")).put("reOrderApps", true);
		// The body changes the type to 1, the timeout to 40 and the description, adds new.txt,
		// drops old.txt and asks for the install order to be rearranged.
		HttpResponse<String> modified = call("PUT", "osdeployer/applications/" + id, DETAILS, change.toString());
		assertTrue(json(modified).getBoolean("applicationsModifiedStatus"), modified.body());
		JSONObject details = json(call("GET", "osdeployer/applications/" + id, null, null));
		assertEquals("Admin tools", details.getString("applicationsDescription"));
		assertEquals(40, details.getInt("applicationsTimeOut"));
		// Mapped because of the PackageToTemplateMapping row 9002 inserted above.
		assertTrue(details.getBoolean("applicationsMapped"));
		String files = details.getJSONArray("applicationsFiles").toString();
		assertTrue(files.contains("keep.txt") && files.contains("new.txt") && !files.contains("old.txt"), files);
		assertFalse(new File("repository/1/osduploads/Tools/old.txt").exists());
		assertTrue(new File("repository/1/osduploads/Tools/new.txt").isFile());
		// The stored size is the new files' size, and a refused modify keeps it.
		assertEquals(3L, value("SELECT FILE_SIZE FROM OSDPackage WHERE PACKAGE_ID = " + id));
		// This modify asks for a 121 timeout and is refused; the checks below show it left the
		// stored size and order untouched.
		error(call("PUT", "osdeployer/applications/" + id, DETAILS, new JSONObject(app("Tools", "setup.exe", 121, keep)).put("reOrderApps", false).toString()), "OSDAPPLICATIONS0009");
		// keep.txt ("k", 1 byte) plus new.txt ("nn", 2 bytes) gives 3.
		assertEquals(3L, value("SELECT FILE_SIZE FROM OSDPackage WHERE PACKAGE_ID = " + id));
		// Inserted as 1 next to the driver's 1; the accepted modify moved it to 2.
		assertEquals(2, value("SELECT PACKAGE_INSTALL_ORDER FROM PackageInstallOrder WHERE PACKAGE_MAPPING_ID = 9002"));

		// While the template is in use the application cannot be deleted; afterwards it is only marked deleted.
		error(call("DELETE", "osdeployer/applications/" + id, null, null), "OSDAPPLICATIONS0006");
		// Status 2 takes the template out of use, so the delete below is allowed.
		sql("UPDATE DeploymentTemplate SET STATUS = 2 WHERE TEMPLATE_ID = 9001");
		assertTrue(json(call("DELETE", "osdeployer/applications/" + id, null, null)).getBoolean("applicationsDeleteStatus"));
		// The row stays with IS_DELETED 1, while its folder is removed.
		assertEquals(1, value("SELECT IS_DELETED FROM OSDPackage WHERE PACKAGE_ID = " + id));
		assertFalse(new File("repository/1/osduploads/Tools").exists());
	}

	@Test
	void deletedApplicationsLeaveTheListAndTheirFiles() throws Exception {
		long one = add("One", upload("one.txt", "1"));
		long two = add("Two", upload("two.txt", "2"));
		long three = add("Three", upload("three.txt", "3"));
		assertTrue(json(call("DELETE", "osdeployer/applications/" + one, null, null)).getBoolean("applicationsDeleteStatus"));
		HttpResponse<String> deleted = call("DELETE", "osdeployer/applications", "application/applicationsIDs.v1+json", "{\"applicationsIDs\":[" + two + "," + three + "]}");
		assertTrue(json(deleted).getBoolean("applicationsDeleteStatus"), deleted.body());
		// These applications were never in a template, and their rows are gone from both tables
		// rather than marked deleted.
		assertEquals(0L, value("SELECT COUNT(*) FROM OSDPackage WHERE PACKAGE_ID IN (" + one + "," + two + "," + three + ")"));
		assertEquals(0L, value("SELECT COUNT(*) FROM OSDPackageSourceURL WHERE PACKAGE_ID IN (" + one + "," + two + "," + three + ")"));
		assertFalse(call("GET", "osdeployer/applications", null, null).body().contains("\"Two\""));
		assertFalse(new File("repository/1/osduploads/Three").exists());
		// A deleted id can no longer be read.
		error(call("GET", "osdeployer/applications/" + one, null, null), "OSDAPPLICATIONS0001");
	}

	@Test
	void typesCarryTheirLabels() throws Exception {
		// Type 1 is labelled Driver and type 2 Application, the type app() sends.
		JSONArray types = new JSONArray(call("GET", "osdeployer/applications/types", null, null).body());
		assertEquals(2, types.length());
		assertEquals("Driver", types.getJSONObject(0).getString("applicationsTypeLabel"));
		assertEquals(2, types.getJSONObject(1).getInt("applicationsType"));
		assertEquals("Application", types.getJSONObject(1).getString("applicationsTypeLabel"));
	}

	@Test
	void replicationIsRecordedHandedOverReadAndDeleted() throws Exception {
		// Offices 8001 and 8002 belong to customer 1; 8003 belongs to customer 2 and is used below
		// for the refused request.
		sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (8001, 'North', 1), (8002, 'South', 1), (8003, 'Other', 2)");
		long first = add("Browser", upload("browser.msi", "b"));
		long second = add("Editor", upload("editor.msi", "e"));
		int handed = DistributionServerStandIn.INSTANCE.handed().size();
		String replicate = "{\"applicationsIDs\":[" + first + "," + second + "],\"remoteOfficeIDs\":[8001,8002]}";
		HttpResponse<String> started = call("POST", "osdeployer/applications/replicate", "application/applicationReplicationDetails.v1+json", replicate);
		assertTrue(json(started).getBoolean("isReplicationInitiated"), started.body());
		// Two applications times two offices give 4 rows, each at status -1 and initiated by
		// admin, the default X-User.
		assertEquals(4L, value("SELECT COUNT(*) FROM PackageReplicationDetails WHERE REPLICATION_STATUS = -1 AND INITIATED_BY = 'admin' AND MODIFIED_TIME > 0"));
		assertEquals(handed + 4, DistributionServerStandIn.INSTANCE.handed().size());
		// The event holds the application names and the office names, each joined by commas, with
		// @@@ between the two lists.
		assertEquals("Browser,Editor@@@North,South", value("SELECT REMARKS_ARGS FROM EventLog WHERE EVENT_ID = 10057"));
		// Offices that have both already get nothing more unless forced.
		assertFalse(json(call("POST", "osdeployer/applications/replicate", "application/applicationReplicationDetails.v1+json", replicate)).getBoolean("isReplicationInitiated"));

		// The status of the first application at office 8001 is still -1 and carries the id of its
		// replication.
		JSONObject status = json(call("GET", "osdeployer/applications/" + first + "/replicate?remoteOfficeID=8001", null, null));
		assertEquals(-1, status.getInt("applicationsReplicationStatus"));
		long replicationID = status.getLong("applicationReplicationID");
		HttpResponse<String> deleted = call("DELETE", "osdeployer/applications/replicate", "application/applicationReplicationDeleteDetails.v1+json", "{\"applicationReplicationIDs\":[" + replicationID + "]}");
		assertTrue(json(deleted).getBoolean("isReplicationDeleted"), deleted.body());
		// Of the 4 rows one was deleted; the count covers the whole table, so it holds while no
		// other test records replications.
		assertEquals(3L, value("SELECT COUNT(*) FROM PackageReplicationDetails"));
		// Once its replication is gone the office query gives an empty object.
		assertTrue(json(call("GET", "osdeployer/applications/" + first + "/replicate?remoteOfficeID=8001", null, null)).isEmpty());

		// Deleting an application takes it off the offices that hold it.
		call("DELETE", "osdeployer/applications/" + second, null, null);
		// Deleting Editor removes its 2 rows, leaving Browser at 8002.
		assertEquals(1L, value("SELECT COUNT(*) FROM PackageReplicationDetails"));
		// Replicating to another customer's office is refused, as is a status query without
		// remoteOfficeID.
		error(call("POST", "osdeployer/applications/replicate", "application/applicationReplicationDetails.v1+json", "{\"applicationsIDs\":[" + first + "],\"remoteOfficeIDs\":[8003]}"), "OSDCOMMON0015");
		error(call("GET", "osdeployer/applications/" + first + "/replicate", null, null), "OSDCOMMON0015");
	}

	@Test
	void filesCommandsAndQuotaAreChecked() throws Exception {
		long taken = upload("taken.txt", "t");
		add("Owner", taken);
		// A file already part of one application cannot be added to another.
		error(call("POST", "osdeployer/applications", DETAILS, app("Thief", "setup.exe", 30, taken)), "OSDAPPLICATIONS0008");
		long fileID = upload("slash.txt", "s");
		// A command starting with a slash is refused, and so is a name already in use.
		error(call("POST", "osdeployer/applications", DETAILS, app("Slash", "/setup.exe", 30, fileID)), "OSDAPPLICATIONS0010");
		error(call("POST", "osdeployer/applications", DETAILS, app("Owner", "setup.exe", 30, fileID)), "OSDAPPLICATIONS0003");
		// With the quota at 1 byte, Owner's stored 1-byte file already fills it, so adding another
		// 1-byte file goes past it; clearing the property in finally keeps it from later tests.
		System.setProperty("osd.storage.quota.bytes", "1");
		try {
			error(call("POST", "osdeployer/applications", DETAILS, app("Big", "setup.exe", 30, fileID)), "FILE0003");
		} finally {
			System.clearProperty("osd.storage.quota.bytes");
		}
	}
}
