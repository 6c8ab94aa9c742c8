/*
 * Drives the driver endpoints under osdeployer/drivers against a temporary directory that acts as
 * the vendor download site. It covers listing vendor packs, download, retry, update, delete,
 * uploading a custom pack, and listing repository and disallowed drivers. Before each test,
 * vendorSite() writes only lat7400.cab there and points the osd.download.dir property at it, so
 * pack 1 downloads while pack 2 fails until the test writes its file. repositories() seeds
 * offices, share repositories and library drivers for the last two tests, and driverIDs() turns a
 * driver list into a compact ID string.
 */
package com.me.osd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DriverApiTest extends ApiTestSupport {

	private static final String UPLOAD = "application/vendorDriverUploadDetails.v1+json";
	/**
	 * A fresh directory per test; files written to it later make packs that were absent available.
	 */
	private Path downloads;

	@BeforeEach
	void vendorSite() throws Exception {
		downloads = Files.createTempDirectory("vendor-site");
		Files.writeString(downloads.resolve("lat7400.cab"), "pack");
		// System properties are process-wide, so each test overwrites the previous test's
		// directory.
		System.setProperty("osd.download.dir", downloads.toString());
		// Both packs belong to vendor 1 and start at STATUS 1; only the first pack's file exists
		// on the site.
		sql("DELETE FROM DriverVendorFiles", "DELETE FROM DriverVendor", "INSERT INTO DriverVendor VALUES (1, 'Dell')",
				"INSERT INTO DriverVendorFiles (DRIVER_VENDOR_FILE_ID, DRIVER_VENDOR_ID, MODEL_NAME, FILE_NAME, STATUS) VALUES (1, 1, 'Latitude 7400', 'lat7400.cab', 1), (2, 1, 'OptiPlex 7010', 'opt7010.cab', 1)");
	}

	private static JSONObject put(String path) throws Exception {
		// PUT with no body under osdeployer/drivers/, returning the JSON that ok(...) yields.
		return ok(call("PUT", "osdeployer/drivers/" + path, null, null));
	}

	@Test
	void vendorPacksAreDownloadedAndAFailedOneRetried() throws Exception {
		JSONArray packs = new JSONArray(call("GET", "osdeployer/drivers/driverVendor", null, null).body());
		assertEquals(2, packs.length());
		// Packs start at status 1. The assertions below expect 7 after a successful download and 4
		// after a failure.
		assertEquals(1, packs.getJSONObject(0).getInt("driverVendorStatus"));
		assertEquals("Dell", packs.getJSONObject(0).getString("driverVendorName"));

		assertEquals(7, put("1/download").getInt("driverVendorStatus"));
		// FILE_PATH points at the downloaded copy, whose content matches the site file.
		assertEquals("pack", Files.readString(Path.of(value("SELECT FILE_PATH FROM DriverVendorFiles WHERE DRIVER_VENDOR_FILE_ID = 1").toString())));
		// The vendor's site lacks the second pack: the download fails until it is there.
		JSONObject failed = put("2/download");
		assertEquals(4, failed.getInt("driverVendorStatus"));
		// The failure remarks name the file that could not be fetched.
		assertTrue(failed.getString("remarks").contains("opt7010.cab"));
		// A pack that failed cannot be downloaded again; it must go through retry, and a pack that
		// succeeded cannot be retried.
		error(call("PUT", "osdeployer/drivers/2/download", null, null), "OSDDRIVER0002");
		Files.writeString(downloads.resolve("opt7010.cab"), "pack2");
		assertEquals(7, put("2/retry").getInt("driverVendorStatus"));
		error(call("PUT", "osdeployer/drivers/2/retry", null, null), "OSDDRIVER0003");
		// The failed download and the successful retry each log the vendor download event for
		// opt7010.cab, making two rows.
		assertEquals(2L, value("SELECT COUNT(*) FROM EventLog WHERE REMARKS_KEY = 'osd.drivers.VENDOR_DOWNLOAD_EVENT' AND REMARKS_ARGS = 'opt7010.cab'"));
	}

	@Test
	void aDownloadedPackIsUpdatedOnlyWhenTheSiteHasANewerOneAndDeletedToItsFirstState() throws Exception {
		put("1/download");
		// Update is refused while IS_UPDATE_AVAILABLE is unset. Once the flag is set and the site
		// file changed, the update fetches the new content and clears the flag.
		error(call("PUT", "osdeployer/drivers/1/update", null, null), "OSDDRIVER0004");
		Files.writeString(downloads.resolve("lat7400.cab"), "newer pack");
		sql("UPDATE DriverVendorFiles SET IS_UPDATE_AVAILABLE = TRUE WHERE DRIVER_VENDOR_FILE_ID = 1");
		JSONObject updated = put("1/update");
		assertEquals(7, updated.getInt("driverVendorStatus"));
		assertFalse(updated.getBoolean("isUpdateAvailable"));
		String path = value("SELECT FILE_PATH FROM DriverVendorFiles WHERE DRIVER_VENDOR_FILE_ID = 1").toString();
		assertEquals("newer pack", Files.readString(Path.of(path)));

		// Deleting a downloaded vendor pack removes its file and resets the row to STATUS 1 with a
		// null path instead of removing the row.
		assertTrue(json(call("DELETE", "osdeployer/drivers/driverVendor/1", null, null)).getBoolean("driverVendorDeleteStatus"));
		assertFalse(new File(path).exists());
		assertEquals(1, value("SELECT STATUS FROM DriverVendorFiles WHERE DRIVER_VENDOR_FILE_ID = 1"));
		assertNull(value("SELECT FILE_PATH FROM DriverVendorFiles WHERE DRIVER_VENDOR_FILE_ID = 1"));
		sql("UPDATE DriverVendorFiles SET STATUS = 2 WHERE DRIVER_VENDOR_FILE_ID = 2");
		// A pack at STATUS 2 cannot be deleted, and pack 99 does not exist.
		error(call("DELETE", "osdeployer/drivers/driverVendor/2", null, null), "OSDDRIVER0005");
		error(call("PUT", "osdeployer/drivers/99/download", null, null), "OSDDRIVER0001");
	}

	@Test
	void anUploadedPackJoinsTheListAndLeavesWhenDeleted() throws Exception {
		// The file first goes through the generic upload endpoint; its fileID is then attached to
		// vendor 1 as model Custom.
		long fileID = json(upload("files?module=OSD_Drivers", "file", "custom.zip", "zip")).getLong("fileID");
		HttpResponse<String> uploaded = call("POST", "osdeployer/drivers/uploadDriverVendor", UPLOAD, "{\"fileID\":" + fileID + ",\"driverVendorID\":1,\"modelName\":\"Custom\"}");
		assertEquals(true, json(uploaded).getBoolean("vendorDriverUploadStatus"), uploaded.body());
		long packID = json(uploaded).getLong("driverVendorFileId");
		JSONObject pack = new JSONArray(call("GET", "osdeployer/drivers/driverVendor", null, null).body()).getJSONObject(0);
		assertEquals("custom.zip", pack.getString("fileName"));
		// The uploaded pack is listed first, as uploaded with status 7, and its DCFiles row is
		// gone once attached.
		assertTrue(pack.getBoolean("isUploaded"));
		assertEquals(7, pack.getInt("driverVendorStatus"));
		assertEquals(0L, value("SELECT COUNT(*) FROM DCFiles WHERE FILE_ID = " + fileID));

		long again = json(upload("files?module=OSD_Drivers", "file", "CUSTOM.zip", "zip")).getLong("fileID");
		// CUSTOM.zip clashes with custom.zip regardless of case. Vendor 5 is unknown, customer 2
		// is refused, and a body without modelName is a generic input error.
		error(call("POST", "osdeployer/drivers/uploadDriverVendor", UPLOAD, "{\"fileID\":" + again + ",\"driverVendorID\":1,\"modelName\":\"Custom\"}"), "OSDDRIVER0010");
		error(call("POST", "osdeployer/drivers/uploadDriverVendor", UPLOAD, "{\"fileID\":" + again + ",\"driverVendorID\":5,\"modelName\":\"Custom\"}"), "OSDDRIVER0008");
		error(call("POST", "osdeployer/drivers/uploadDriverVendor", UPLOAD, "{\"fileID\":" + again + ",\"driverVendorID\":1,\"modelName\":\"Custom\"}", "X-Customer", "2"), "OSDDRIVER0009");
		error(call("POST", "osdeployer/drivers/uploadDriverVendor", UPLOAD, "{\"fileID\":" + again + ",\"driverVendorID\":1}"), "GENERIC0003");

		call("DELETE", "osdeployer/drivers/driverVendor/" + packID, null, null);
		// Unlike a vendor pack, an uploaded pack's row is removed entirely on delete.
		assertEquals(0L, value("SELECT COUNT(*) FROM DriverVendorFiles WHERE DRIVER_VENDOR_FILE_ID = " + packID));
	}

	private static void repositories() throws Exception {
		// Office 1 links to repository 10, office 2 to 11, 12 and 13, and office 3 of customer 2
		// to 14. Driver 5 is mapped into both 10 and 11. Drivers 3, 4 and 6 are reachable only
		// through 12, 13 and 14 respectively.
		sql("DELETE FROM HardwareTargetOSMapping", "DELETE FROM DriverLibraryDetails", "DELETE FROM ShareRepoToBranchOfficeRel", "DELETE FROM ShareRepository", "DELETE FROM BranchOfficeDetails",
				"INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, CUSTOMER_ID) VALUES (1, 1), (2, 1), (3, 2)",
				// 10 automatic and 11 manual driver repositories, 12 an image repository, 13 disabled, 14 another customer's.
				"INSERT INTO ShareRepository (SHARE_REPOSITORY_ID, STORAGE_TYPE, STATUS, CUSTOMER_ID) VALUES (10, 2, 1, 1), (11, 1, 1, 1), (12, 0, 1, 1), (13, 1, 0, 1), (14, 1, 1, 2)",
				"INSERT INTO ShareRepoToBranchOfficeRel VALUES (1, 10), (2, 11), (2, 12), (2, 13), (3, 14)",
				"INSERT INTO DriverLibraryDetails (DRIVER_DETAILS_ID, DRIVER_NAME, DRIVER_CLASS, DRIVER_VERSION, DRIVER_PROVIDER) VALUES (1, 'Intel LAN', 'Net', '1.0', 'Intel'), (2, 'Display', 'Display', '2.0', 'AMD'),"
						+ " (3, 'Image LAN', 'Net', '1.0', 'Intel'), (4, 'Old LAN', 'Net', '1.0', 'Intel'), (5, 'RAID', 'SCSIAdapter', '3.0', 'Intel'), (6, 'Other', 'Net', '1.0', 'Intel')",
				"INSERT INTO HardwareTargetOSMapping (HW_TARGET_OS_MAPPING_ID, DRIVER_DETAILS_ID, LIBRARY_ID) VALUES (1, 1, 10), (2, 2, 11), (3, 3, 12), (4, 4, 13), (5, 5, 10), (6, 5, 11), (7, 6, 14)");
	}

	private static String driverIDs(JSONArray drivers) {
		// Joins the driverID values in response order, separated by single spaces; an empty array
		// gives an empty string.
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < drivers.length(); i++) {
			ids.append(drivers.getJSONObject(i).getLong("driverID")).append(' ');
		}
		return ids.toString().trim();
	}

	@Test
	void repositoryDriversOfTwoRemoteOfficesWithAndWithoutTheAllowedClasses() throws Exception {
		repositories();
		JSONArray drivers = new JSONArray(call("GET", "osdeployer/drivers/driverRepo?remoteOfficeIDs=1,2", null, null).body());
		// Offices 1 and 2 yield drivers 2, 1 and 5 in that order. Drivers 3, 4 and 6 are absent
		// because they sit only in an image, a disabled or another customer's repository. Driver 5
		// appears once, carrying both office IDs.
		assertEquals("2 1 5", driverIDs(drivers));
		assertEquals("[1,2]", drivers.getJSONObject(2).getJSONArray("remoteOfficeIDs").toString());
		// With isAllowedDriverClass=true, Display driver 2 is dropped. Office 1 alone reaches
		// repository 10, which gives drivers 1 and 5.
		assertEquals("1 5", driverIDs(new JSONArray(call("GET", "osdeployer/drivers/driverRepo?remoteOfficeIDs=1,2&isAllowedDriverClass=true", null, null).body())));
		assertEquals("1 5", driverIDs(new JSONArray(call("GET", "osdeployer/drivers/driverRepo?remoteOfficeIDs=1", null, null).body())));
		// Office 3 belongs to customer 2, so the whole request is refused.
		error(call("GET", "osdeployer/drivers/driverRepo?remoteOfficeIDs=1,3", null, null), "OSDCOMMON0015");
	}

	@Test
	void disallowedDriversAreThoseOfOtherClasses() throws Exception {
		repositories();
		JSONArray disallowed = json(call("GET", "osdeployer/drivers/disallowed", null, null)).getJSONArray("driverDisallowed");
		// Only driver 2, of class Display, is listed; no Net or SCSIAdapter driver appears.
		assertEquals("2", driverIDs(disallowed));
		assertEquals("Display", disallowed.getJSONObject(0).getString("driverClass"));
	}
}
