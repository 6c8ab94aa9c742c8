/*
 * Exercises the media HTTP API end to end through ApiTestSupport's call, json, error, sql and
 * value helpers, against a server home built in a temporary directory. serverHome builds that home
 * once for the class and points the server.home and osd.download.dir properties at it, and
 * clearHome deletes it afterwards. Before every test, rows empties the listed media, driver,
 * office and repository tables and inserts one fixed set of rows, so those tables hold the same
 * data whichever test runs first. Each test then creates media through create and checks JSON
 * answers, database rows, files written under the home, and the entries recorded in the handed
 * lists of the kit, TFTP and distribution-server classes.
 */
package com.me.osd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.stub.DistributionServerStandIn;
import com.me.osd.stub.TftpServerStandIn;
import com.me.osd.stub.WinPeKitStandIn;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MediaApiTest extends ApiTestSupport {

	/**
	 * Content type sent with the create and modify bodies; other requests such as publish, bulk
	 * delete and downloads use their own types.
	 */
	private static final String MEDIA = "application/mediaDetails.v1+json";
	/**
	 * Shared by every test, and set only in serverHome; the expected file paths of built media are
	 * all resolved under it.
	 */
	private static Path home;

	@BeforeAll
	static void serverHome() throws Exception {
		home = Files.createTempDirectory("osd-media");
		Files.createDirectories(home.resolve("conf/OSDeployer"));
		// The media config is copied so that the server reads it from the new home rather than
		// from the working directory.
		Files.copy(Path.of("conf/OSDeployer/osd-media.conf"), home.resolve("conf/OSDeployer/osd-media.conf"));
		// These folders are copied relative to the working directory, so the tests have to run
		// from the project root.
		for (String shipped : new String[] { "jre", "lib", "OSDeployer/tools" }) {
			org.apache.commons.io.FileUtils.copyDirectory(new File(shipped), home.resolve(shipped).toFile());
		}
		// System properties are JVM-wide, which is why clearHome removes both of them so that
		// later test classes do not inherit them.
		System.setProperty("server.home", home.toString());
		System.setProperty("osd.download.dir", home.resolve("downloads").toString());
	}

	@AfterAll
	static void clearHome() throws Exception {
		org.apache.commons.io.FileUtils.deleteDirectory(home.toFile());
		System.clearProperty("server.home");
		System.clearProperty("osd.download.dir");
	}

	/** WinPE 10 tools on the server; drivers 1 and 2 in the server's repository, 3 only at office 5; offices 5 and 6 with distribution servers, 7 without. */
	@BeforeEach
	void rows() throws Exception {
		// Emptying every one of these tables before the inserts keeps media ids, relations and
		// replication rows from an earlier test out of the next one.
		for (String table : new String[] { "PEMediaDetails", "SelectedPEDrivers", "PXEPEMedia", "PEMediaToKeyboardLayoutRel", "PeMediaToBranchOfficeRel", "MediaReplicationDetails",
				"MediaZipFileDetails", "TaskToPEMediaRel", "PEToolInstallationDetails", "BranchOfficeDetails", "OSDDSDetails", "DriverLibraryDetails", "HardwareTargetOSMapping",
				"ShareRepository", "ShareRepoToBranchOfficeRel", "DriverLibraryPath", "OSDParameter" }) {
			sql("DELETE FROM " + table);
		}
		// Office 0 has WinPE 10 installed at the home path. Offices 5, 6 and 7 belong to customer
		// 1 and office 8 to customer 2. Repository 1 (D:\drivers) is tied to office 0 and
		// repository 2 to office 5. Drivers 1 and 2 sit in library 1 and driver 3 in library 2,
		// all under the path 'net'.
		sql("INSERT INTO PEToolInstallationDetails (BRANCH_OFFICE_ID, WINPE_VERSION, INSTALLATION_PATH, IS_INSTALLED, DOWNLOAD_STATUS) VALUES (0, 10, '" + home + "', TRUE, 2)",
				"INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, CUSTOMER_ID) VALUES (5, 1), (6, 1), (7, 1), (8, 2)", "INSERT INTO OSDDSDetails (BRANCH_OFFICE_ID) VALUES (5), (6)",
				"INSERT INTO ShareRepository (SHARE_REPOSITORY_ID, STATUS, CUSTOMER_ID, STORAGE_LOCATION) VALUES (1, 1, 1, 'D:\\drivers'), (2, 1, 1, 'E:\\drivers')",
				"INSERT INTO ShareRepoToBranchOfficeRel VALUES (0, 1), (5, 2)", "INSERT INTO DriverLibraryPath VALUES (1, 'net')",
				"INSERT INTO DriverLibraryDetails (DRIVER_DETAILS_ID, DRIVER_INF_FILE_NAME) VALUES (1, 'e1000.inf'), (2, 'storahci.inf'), (3, 'wifi.inf')",
				"INSERT INTO HardwareTargetOSMapping (HW_TARGET_OS_MAPPING_ID, DRIVER_DETAILS_ID, LIBRARY_ID, DRIVER_PATH, DRIVER_CREATED_TIME) VALUES (1, 1, 1, 1, 10), (2, 2, 1, 1, 10), (3, 3, 2, 1, 10)");
	}

	/**
	 * The architecture and WinPE version are fixed; extra is spliced in just before the closing
	 * brace, so it must be empty or start with a comma. For example, create("USB", 2, "") posts
	 * {"mediaName":"USB","mediaType":2,"architecture":2,"winPeVersion":10} and returns the mediaId
	 * from a 200 answer whose mediaCreatedStatus is true.
	 */
	private static long create(String name, int type, String extra) throws Exception {
		HttpResponse<String> created = call("POST", "osdeployer/media", MEDIA, "{\"mediaName\":\"" + name + "\",\"mediaType\":" + type + ",\"architecture\":2,\"winPeVersion\":10" + extra + "}");
		assertEquals(200, created.statusCode(), created.body());
		assertEquals(true, json(created).getBoolean("mediaCreatedStatus"));
		return json(created).getLong("mediaId");
	}

	@Test
	void mediaOfEachTypeAreBuiltWithDriversAndKeyboardLayout() throws Exception {
		// Before any media exists the PXE status is false, and the suggested name for type 1 is
		// PXE-Media-1.
		assertEquals(false, json(call("GET", "osdeployer/media/status?mediaType=pxe", null, null)).getBoolean("isMediaCreated"));
		assertEquals("PXE-Media-1", json(call("GET", "osdeployer/media/defaultMediaName?mediaType=1", null, null)).getString("defaultMediaName"));
		long pxe = create("Boot PXE", 1, ",\"driverIds\":[1,2],\"keyboardLayoutId\":3");
		long usb = create("Boot USB", 2, ",\"driverIds\":[1,2],\"keyboardLayoutId\":3");
		long iso = create("Boot ISO", 3, ",\"driverIds\":[1,2],\"keyboardLayoutId\":3");
		// Type 1 is the one whose output holds PXE_BOOT/pxeboot.n12, and type 3 the one that
		// writes media.iso next to its media folder; both live under
		// OSDeployer/PEMedia/1/<mediaId>.
		assertTrue(new File(home + "/OSDeployer/PEMedia/1/" + pxe + "/media/PXE_BOOT/pxeboot.n12").isFile());
		assertTrue(new File(home + "/OSDeployer/PEMedia/1/" + iso + "/media.iso").isFile());
		assertEquals(true, json(call("GET", "osdeployer/media/status?mediaType=pxe", null, null)).getBoolean("isMediaCreated"));
		JSONArray usbAndIso = new JSONArray(call("GET", "osdeployer/media?mediaType=usb,iso", null, null).body());
		// Only the mediaName of each listed entry is compared; the answer puts Boot ISO first even
		// though Boot USB was created before it.
		assertEquals("[\"Boot ISO\",\"Boot USB\"]", new JSONArray(usbAndIso.toList().stream().map(each -> ((java.util.Map) each).get("mediaName")).toArray()).toString());

		JSONObject details = json(call("GET", "osdeployer/media/" + usb, null, null));
		assertEquals(2, details.getInt("mediaStatus"));
		assertEquals("[1,2]", details.getJSONArray("driverIds").toString());
		assertEquals("French (France)", details.getString("keyboardLayoutName"));
		assertEquals(true, details.getBoolean("isLatestMediaVersion"));
		// driverCache is left out of the details unless isDriverCacheNeeded=true is passed.
		assertTrue(!details.has("driverCache"));
		details = json(call("GET", "osdeployer/media/" + usb + "?isDriverCacheNeeded=true", null, null));
		assertEquals(2, details.getJSONArray("driverCache").length());
		// The cache path joins repository 1's D:\drivers with the library path net. The JSON text
		// doubles every backslash, so on Windows D:\drivers\net appears as D:\\drivers\\net, while
		// on other systems the separator stays a single slash.
		assertTrue(details.getJSONArray("driverCache").toString().contains("D:\\\\drivers" + File.separator.replace("\\", "\\\\") + "net"));
		// Each chosen driver gets its own SelectedPEDrivers row with STATUS 0, hence two rows for
		// drivers 1 and 2.
		assertEquals(2L, value("SELECT COUNT(*) FROM SelectedPEDrivers WHERE PE_MEDIA_ID = " + iso + " AND STATUS = 0"));
		JSONObject status = json(call("GET", "osdeployer/media/" + pxe + "/status", null, null));
		assertEquals(true, status.getBoolean("isMediaCreated"));
		assertEquals("The media is ready.", status.getString("mediaRemarks"));
		assertEquals("1", json(call("GET", "osdeployer/media/latestMediaVersion", null, null)).getString("latestMediaVersion"));

		// " boot usb " differs from the existing Boot USB only by case and the spaces around it,
		// and is still rejected as a duplicate.
		error(call("POST", "osdeployer/media", MEDIA, "{\"mediaName\":\" boot usb \",\"mediaType\":2,\"architecture\":2,\"winPeVersion\":10}"), "OSDMEDIA0001");
		// The same body without architecture fails with the generic GENERIC0003 code instead.
		error(call("POST", "osdeployer/media", MEDIA, "{\"mediaName\":\"Other\",\"mediaType\":2,\"winPeVersion\":10}"), "GENERIC0003");
	}

	@Test
	void mediaNeedInstalledToolsAndDriversOfTheServerRepository() throws Exception {
		// Only WinPE 10 is installed in the fixture, so a WinPE 11 media is refused.
		error(call("POST", "osdeployer/media", MEDIA, "{\"mediaName\":\"M\",\"mediaType\":2,\"architecture\":2,\"winPeVersion\":11}"), "OSDMEDIA0005");
		// Driver 3 lives only in repository 2, which belongs to office 5, so it is not allowed for
		// a server-built media.
		error(call("POST", "osdeployer/media", MEDIA, "{\"mediaName\":\"M\",\"mediaType\":2,\"architecture\":2,\"winPeVersion\":10,\"driverIds\":[1,3]}"), "OSDMEDIA0008");
		// With excludeDisallowedDrivers=true the same body succeeds, and driver 3 is silently
		// dropped from the stored list.
		HttpResponse<String> created = call("POST", "osdeployer/media?excludeDisallowedDrivers=true", MEDIA, "{\"mediaName\":\"M\",\"mediaType\":2,\"architecture\":2,\"winPeVersion\":10,\"driverIds\":[1,3]}");
		assertEquals("[1]", json(call("GET", "osdeployer/media/" + json(created).getLong("mediaId"), null, null)).getJSONArray("driverIds").toString());
		// Only types 1 to 3 are exercised successfully; type 4 is refused with OSDMEDIA0003.
		error(call("POST", "osdeployer/media", MEDIA, "{\"mediaName\":\"N\",\"mediaType\":4,\"architecture\":2,\"winPeVersion\":10}"), "OSDMEDIA0003");
	}

	@Test
	void modifiedMediaAreRebuiltAndDeletedMediaKeepOnlyWhatTasksName() throws Exception {
		long usb = create("USB", 2, ",\"driverIds\":[1,2]");
		// A modify sends only the fields to change. After it the media row is at status 5 and only
		// driver 2 remains active.
		HttpResponse<String> modified = call("PUT", "osdeployer/media", MEDIA, "{\"mediaId\":" + usb + ",\"driverIds\":[2],\"remoteOfficeIds\":[5,6]}");
		assertEquals(true, json(modified).getBoolean("mediaModifiedStatus"), modified.body());
		assertEquals(5, value("SELECT MEDIA_STATUS FROM PEMediaDetails WHERE PE_MEDIA_ID = " + usb));
		assertEquals("2", String.valueOf(value("SELECT LISTAGG(PE_MEDIA_DRIVER_ID) FROM SelectedPEDrivers WHERE PE_MEDIA_ID = " + usb + " AND STATUS = 0")));
		// A modify carrying only remoteOfficeIds replaces the office list, so office 5 goes away
		// and only office 6 remains.
		call("PUT", "osdeployer/media", MEDIA, "{\"mediaId\":" + usb + ",\"remoteOfficeIds\":[6]}");
		assertEquals("6", String.valueOf(value("SELECT LISTAGG(BRANCH_OFFICE_ID) FROM PeMediaToBranchOfficeRel WHERE PE_MEDIA_ID = " + usb)));
		// While a media is at status 4 a modify is refused; the status is put back to 5 so that
		// the later steps can go on.
		sql("UPDATE PEMediaDetails SET MEDIA_STATUS = 4 WHERE PE_MEDIA_ID = " + usb);
		error(call("PUT", "osdeployer/media", MEDIA, "{\"mediaId\":" + usb + ",\"driverIds\":[1]}"), "OSDMEDIA0009");
		sql("UPDATE PEMediaDetails SET MEDIA_STATUS = 5 WHERE PE_MEDIA_ID = " + usb);

		long iso = create("ISO", 3, "");
		long pxe = create("PXE", 1, "");
		// Task 77 names only the usb media, so of the two ids asked about, only usb comes back
		// together with that task.
		sql("INSERT INTO TaskToPEMediaRel VALUES (77, " + usb + ")");
		JSONObject mapped = json(call("GET", "osdeployer/media/associatedMedia?mediaIds=" + usb + "," + iso, null, null));
		assertEquals("[" + usb + "]", mapped.getJSONArray("mediaIds").toString());
		assertEquals("[77]", mapped.getJSONArray("mediaMappedTasks").getJSONObject(0).getJSONArray("deploymentTaskIds").toString());

		// Because a task still names it, the usb media is only marked -3 and loses its driver
		// rows; a GET on it then answers OSDMEDIA0010.
		assertEquals(true, json(call("DELETE", "osdeployer/media/" + usb, null, null)).getBoolean("deletedMediaStatus"));
		assertEquals(-3, value("SELECT MEDIA_STATUS FROM PEMediaDetails WHERE PE_MEDIA_ID = " + usb));
		assertEquals(0L, value("SELECT COUNT(*) FROM SelectedPEDrivers WHERE PE_MEDIA_ID = " + usb));
		error(call("GET", "osdeployer/media/" + usb, null, null), "OSDMEDIA0010");
		// Bulk delete uses its own content type. Afterwards only one PEMediaDetails row is left,
		// the task-named usb media, and the iso's folder has been removed from disk.
		HttpResponse<String> deleted = call("DELETE", "osdeployer/media", "application/multipleMediaIds.v1+json", "{\"mediaIds\":[" + iso + "," + pxe + "]}");
		assertEquals(true, json(deleted).getBoolean("deletedMediaStatus"), deleted.body());
		assertEquals(1L, value("SELECT COUNT(*) FROM PEMediaDetails"));
		assertTrue(!new File(home + "/OSDeployer/PEMedia/1/" + iso).exists());
		// The newest delete event lists the deleted media names joined by a comma, here ISO,PXE.
		assertEquals("ISO,PXE", value("SELECT REMARKS_ARGS FROM EventLog WHERE REMARKS_KEY = 'osd.media.DELETE_MEDIA_EVENT' ORDER BY EVENT_LOG_ID DESC LIMIT 1"));
	}

	@Test
	void modifyingDriversOfOneTypeKeepsTheOtherType() throws Exception {
		// Vendor 1's pack file is what the build is expected to hand over beside the plain driver
		// inf files.
		sql("INSERT INTO DriverVendor VALUES (1, 'Dell')", "INSERT INTO DriverVendorFiles (DRIVER_VENDOR_FILE_ID, DRIVER_VENDOR_ID, FILE_PATH) VALUES (1, 1, 'vendordrivers/1/pack.cab')");
		long usb = create("USB", 2, ",\"driverIds\":[1,2],\"vendorDriverIds\":[1]");
		// The modify names only driverIds, so the vendor driver list must survive unchanged.
		call("PUT", "osdeployer/media", MEDIA, "{\"mediaId\":" + usb + ",\"driverIds\":[2]}");
		assertEquals("[1]", json(call("GET", "osdeployer/media/" + usb, null, null)).getJSONArray("vendorDriverIds").toString());
		// The last request recorded by the kit class is the rebuild. Its list ends with
		// storahci.inf and then the vendor pack, showing that e1000.inf was dropped and the vendor
		// pack kept.
		String built = WinPeKitStandIn.INSTANCE.handed().get(WinPeKitStandIn.INSTANCE.handed().size() - 1);
		assertTrue(built.contains("storahci.inf, vendordrivers/1/pack.cab]"), built);
		// An empty vendorDriverIds array clears only the vendor drivers and leaves the driver list
		// at [2].
		call("PUT", "osdeployer/media", MEDIA, "{\"mediaId\":" + usb + ",\"vendorDriverIds\":[]}");
		assertEquals("[2]", json(call("GET", "osdeployer/media/" + usb, null, null)).getJSONArray("driverIds").toString());
	}

	@Test
	void winPeToolsAreListedRequestedAndDownloaded() throws Exception {
		// Without remoteOfficeId the tools request is for the local server. For office 5 it also
		// sets WINPE_TOOLS_REQUEST_STATUS to 1 in that office's OSDDSDetails row.
		assertEquals(true, json(call("PUT", "osdeployer/media/winPeTools", null, null)).getBoolean("installedWinPeToolsRequest"));
		assertEquals(true, json(call("PUT", "osdeployer/media/winPeTools?remoteOfficeId=5", null, null)).getBoolean("installedWinPeToolsRequest"));
		assertEquals(1, value("SELECT WINPE_TOOLS_REQUEST_STATUS FROM OSDDSDetails WHERE BRANCH_OFFICE_ID = 5"));
		// Office 7 has no OSDDSDetails row, so a request for it is refused with OSDMEDIA0014.
		error(call("PUT", "osdeployer/media/winPeTools?remoteOfficeId=7", null, null), "OSDMEDIA0014");
		// fields limits each listed tool to the named keys. Only office 0's WinPE 10 row is
		// listed.
		JSONArray tools = new JSONArray(call("GET", "osdeployer/media/winPeTools?fields=winPeVersion,isInstalled", null, null).body());
		assertEquals(1, tools.length());
		assertEquals(java.util.Map.of("isInstalled", true, "winPeVersion", 10), tools.getJSONObject(0).toMap());
		assertEquals("Windows PE 10", json(call("GET", "osdeployer/media/winPeTools/10", null, null)).getString("winPeToolName"));
		assertEquals("[10]", call("GET", "osdeployer/media/winPeTools/versions", null, null).body());
		JSONObject defaults = json(call("GET", "osdeployer/media/winPeTools/download/defaultSettings", null, null));
		// The default download version is 11, the one that is not installed yet.
		assertEquals(11, defaults.getInt("winPeVersion"));

		String download = "application/winPeToolDownloadStartInfo.v1+json";
		// The first start finds no kit file in the download folder, and its status reads 3.
		call("POST", "osdeployer/media/winPeTools/download", download, "{\"winPeVersion\":11}");
		assertEquals(3, json(call("GET", "osdeployer/media/winPeTools/download/status?winPeVersion=11", null, null)).getInt("downloadStatus"));
		Files.createDirectories(home.resolve("downloads"));
		// With winpe11-tools.zip placed in osd.download.dir, the second start succeeds. The zip
		// ends up under downloadLocation/11 and version 11 joins the version list.
		Files.writeString(home.resolve("downloads/winpe11-tools.zip"), "kit");
		assertEquals(true, json(call("POST", "osdeployer/media/winPeTools/download", download, "{\"winPeVersion\":11}")).getBoolean("winPeToolDownloadStartStatus"));
		JSONObject downloaded = json(call("GET", "osdeployer/media/winPeTools/download/status", null, null));
		assertEquals(2, downloaded.getInt("downloadStatus"));
		assertTrue(new File(defaults.getString("downloadLocation") + "/11/winpe11-tools.zip").isFile());
		assertEquals("[10,11]", call("GET", "osdeployer/media/winPeTools/versions", null, null).body());

		call("POST", "osdeployer/media/winPeTools/download?remoteOfficeId=5", download, "{\"winPeVersion\":10}");
		// For a remote office the download is handed to the distribution server as a
		// downloadWinPeTools command for office 5, and its status reads 1 while that runs.
		assertTrue(DistributionServerStandIn.INSTANCE.handed().stream().anyMatch(each -> each.startsWith("downloadWinPeTools 5 winpe10-tools.zip")));
		assertEquals(1, json(call("GET", "osdeployer/media/winPeTools/download/status?remoteOfficeId=5", null, null)).getInt("downloadStatus"));
		// Starting the same office's download again while it is at status 1 is refused with
		// OSDMEDIA0013.
		error(call("POST", "osdeployer/media/winPeTools/download?remoteOfficeId=5", download, "{\"winPeVersion\":10}"), "OSDMEDIA0013");
		// Stopping sets office 5's DOWNLOAD_STATUS to 4. Its kit list then has two entries, the
		// first of them not installed.
		assertEquals(true, json(call("PUT", "osdeployer/media/winPeTools/download/stop?remoteOfficeId=5&winPeVersion=10", "application/winPeVersion.v1+json", "{}")).getBoolean("winPeToolDownloadStopStatus"));
		assertEquals(4, value("SELECT DOWNLOAD_STATUS FROM PEToolInstallationDetails WHERE BRANCH_OFFICE_ID = 5"));
		JSONArray kits = new JSONArray(call("GET", "osdeployer/media/winPeTools/download?remoteOfficeId=5", null, null).body());
		assertEquals(2, kits.length());
		assertEquals(false, kits.getJSONObject(0).getBoolean("isInstalled"));
		error(call("GET", "osdeployer/media/winPeTools/12", null, null), "OSDMEDIA0006");
	}

	@Test
	void pxeMediaArePublishedAndReplicatedToRemoteOffices() throws Exception {
		long pxe = create("PXE", 1, "");
		// Publishing to offices 5 and 6 and to the local office marks the PXE media as hosted. It
		// creates three office relations, one for each target, and the TFTP root is pointed at the
		// media's PXE_BOOT folder.
		HttpResponse<String> published = call("POST", "osdeployer/media/" + pxe + "/publish", "application/mediaPublishDetails.v1+json", "{\"remoteOfficeIds\":[5,6],\"publishToLocalOffice\":true}");
		assertEquals(true, json(published).getBoolean("mediaPublishStatus"), published.body());
		String tftpRoot = home + "/OSDeployer/PEMedia/1/" + pxe + "/media/PXE_BOOT/";
		assertEquals("modifyTFTPSettings TFTP TFTP_ROOT_DIRECTORY=" + tftpRoot, TftpServerStandIn.INSTANCE.handed().get(TftpServerStandIn.INSTANCE.handed().size() - 1));
		assertEquals(true, value("SELECT IS_HOSTED FROM PXEPEMedia WHERE PE_MEDIA_ID = " + pxe));
		assertEquals(3L, value("SELECT COUNT(*) FROM PeMediaToBranchOfficeRel WHERE PE_MEDIA_ID = " + pxe));
		JSONObject atOffice = json(call("GET", "osdeployer/media/5/publishedPxeMedia", null, null));
		assertEquals(pxe, atOffice.getLong("mediaId"));
		// Office 5 reports the published media with replication status -1, while office 7, not
		// among the targets, reports nothing published.
		assertEquals(-1, atOffice.getInt("replicationStatus"));
		assertEquals(false, json(call("GET", "osdeployer/media/7/publishedPxeMedia", null, null)).getBoolean("isPxeMediaPublished"));
		// The replication list holds one entry for each remote office, 5 and 6, and
		// remoteOfficeId=6 narrows it to one.
		assertEquals(2, new JSONArray(call("GET", "osdeployer/media/" + pxe + "/replicate", null, null).body()).length());
		assertEquals(1, new JSONArray(call("GET", "osdeployer/media/" + pxe + "/replicate?remoteOfficeId=6", null, null).body()).length());
		assertEquals("[5,6]", json(call("GET", "osdeployer/media/" + pxe + "/replicationStatus", null, null)).getJSONArray("remoteOfficeIds").toString());

		assertEquals(true, json(call("PUT", "osdeployer/media/" + pxe + "/stopReplication", null, null)).getBoolean("stopMediaReplication"));
		assertEquals(false, json(call("GET", "osdeployer/media/" + pxe + "/replicationStatus", null, null)).getBoolean("isMediaReplicationInProgress"));
		// retryReplication takes a deployment task id rather than a media id, so committed task 40
		// of customer 1 is linked to the PXE media first. The retry puts both replication rows
		// back at -1.
		sql("INSERT INTO OSDDeploymentTaskInfo (DEPLOYMENT_TASK_ID, COMMITTED, CUSTOMER_ID) VALUES (40, 1, 1)", "INSERT INTO TaskToPEMediaRel VALUES (40, " + pxe + ")");
		assertEquals(true, json(call("PUT", "osdeployer/media/40/retryReplication", null, null)).getBoolean("mediaRetryReplication"));
		assertEquals(2L, value("SELECT COUNT(*) FROM MediaReplicationDetails WHERE REPLICATION_STATUS = -1"));

		long usb = create("USB", 2, "");
		// Only PXE media can be published (OSDMEDIA0011). Office 7 has no distribution server
		// (OSDMEDIA0014), and office 8 belongs to customer 2 (OSDCOMMON0015).
		error(call("POST", "osdeployer/media/" + usb + "/publish", "application/mediaPublishDetails.v1+json", "{\"remoteOfficeIds\":[5]}"), "OSDMEDIA0011");
		error(call("POST", "osdeployer/media/" + pxe + "/publish", "application/mediaPublishDetails.v1+json", "{\"remoteOfficeIds\":[7]}"), "OSDMEDIA0014");
		error(call("POST", "osdeployer/media/" + pxe + "/publish", "application/mediaPublishDetails.v1+json", "{\"remoteOfficeIds\":[8]}"), "OSDCOMMON0015");
	}

	@Test
	void mediaAreDownloadedZippedAndCopiedToUsb() throws Exception {
		long iso = create("ISO", 3, "");
		HttpResponse<String> file = call("GET", "osdeployer/media/" + iso + "/download", null, null);
		assertEquals(200, file.statusCode());
		// The ISO is sent as an attachment named after the media, so the media ISO becomes
		// ISO.iso.
		assertEquals("attachment; filename=\"ISO.iso\"", file.headers().firstValue("Content-Disposition").get());

		// Zip creation for office 5 may or may not have finished when it answers. The test only
		// requires that the reported status matches ZIP_STATUS, and that the office download
		// answers 200 exactly when the zip is reported as created, otherwise 400.
		JSONObject zip = json(call("GET", "osdeployer/media/" + iso + "/createZipFile?remoteOfficeId=5", null, null));
		assertEquals(zip.getInt("mediaZipCreationStatus"), value("SELECT ZIP_STATUS FROM MediaZipFileDetails WHERE PE_MEDIA_ID = " + iso + " AND BRANCH_OFFICE_ID = 5"));
		assertEquals(zip.getBoolean("isMediaZipCreated") ? 200 : 400, call("GET", "osdeployer/media/" + iso + "/download?remoteOfficeId=5", null, null).statusCode());

		Path usbDrive = Files.createDirectories(home.resolve("usb"));
		Files.writeString(usbDrive.resolve("old.txt"), "old");
		// With formatDisk=false the copy keeps files already on the drive. Leaving the parameter
		// out, in the next call, wipes old.txt before copying.
		assertEquals(true, json(call("GET", "osdeployer/media/" + iso + "/copy?formatDisk=false&copyToDir=" + usbDrive, null, null)).getBoolean("mediaCopyStatus"));
		assertTrue(Files.exists(usbDrive.resolve("old.txt")) && Files.exists(usbDrive.resolve("sources/boot.wim")));
		call("GET", "osdeployer/media/" + iso + "/copy?copyToDir=" + usbDrive, null, null);
		assertTrue(!Files.exists(usbDrive.resolve("old.txt")) && Files.exists(usbDrive.resolve("boot/BCD")));
		// A target folder that does not exist is refused with OSDMEDIA0016.
		error(call("GET", "osdeployer/media/" + iso + "/copy?copyToDir=" + home.resolve("nowhere"), null, null), "OSDMEDIA0016");

		// The product code is set only around the toolDownload call and cleared in finally, so
		// that it does not leak into other tests.
		System.setProperty("osd.product.code", "DCODEE");
		try {
			HttpResponse<String> tool = call("GET", "osdeployer/media/" + iso + "/toolDownload", null, null);
			assertEquals("attachment; filename=\"OSDMediaDownloader.zip\"", tool.headers().firstValue("Content-Disposition").get(), tool.body());
		} finally {
			System.clearProperty("osd.product.code");
		}
		// The downloader zip is written next to the media. Its MediaDownloader.conf must hold
		// exactly the media id, the media name and this server's URL; Properties is a Hashtable,
		// so it compares equal to a Map with the same entries.
		try (ZipFile downloader = new ZipFile(home + "/OSDeployer/PEMedia/1/" + iso + "/downloader.zip")) {
			assertTrue(downloader.getEntry("OSDMediaDownloader.exe") != null);
			Properties conf = new Properties();
			conf.load(downloader.getInputStream(downloader.getEntry("MediaDownloader.conf")));
			assertEquals(java.util.Map.of("mediaId", "" + iso, "mediaName", "ISO", "serverUrl", "http://127.0.0.1:" + port), conf);
		}
		// At media status 3 the download is refused with OSDMEDIA0012.
		sql("UPDATE PEMediaDetails SET MEDIA_STATUS = 3 WHERE PE_MEDIA_ID = " + iso);
		error(call("GET", "osdeployer/media/" + iso + "/download", null, null), "OSDMEDIA0012");
		// The X-Customer header 2 makes the request as another customer, for whom this media does
		// not exist.
		error(call("GET", "osdeployer/media/" + iso, null, null, "X-Customer", "2"), "OSDMEDIA0010");
	}
}
