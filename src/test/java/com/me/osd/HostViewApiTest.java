/*
 * Tests the views endpoint. Each view comes back as JSON with headers, rows and attributes, and
 * each row maps a column name to an object holding VALUE and sometimes a PAYLOAD. Each test wipes
 * and reseeds the tables it reads, so row counts and order follow from those seeds. The tests that
 * need several customers set the osd.msp system property and clear it in finally, so the other
 * tests keep single-customer behaviour.
 */
package com.me.osd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.server.util.OSDUtil;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HostViewApiTest extends ApiTestSupport {

	private static JSONArray rows(String path, String... headers) throws Exception {
		JSONObject view = json(call("GET", "views/" + path, null, null, headers));
		return view.getJSONArray("rows");
	}

	/**
	 * Collects the columnName of each header in order and returns it as JSON text, so a comparison
	 * also checks the column order.
	 */
	private static String headers(JSONObject view) {
		JSONArray names = new JSONArray();
		view.getJSONArray("headers").forEach(header -> names.put(((JSONObject) header).getString("columnName")));
		return names.toString();
	}

	/**
	 * Gives "isDisabled:remarks", for example "false:" for an enabled box with an empty remark.
	 */
	private static String checkbox(JSONArray rows, int row) {
		JSONObject payload = rows.getJSONObject(row).getJSONObject("checkbox").getJSONObject("PAYLOAD");
		return payload.getBoolean("isDisabled") + ":" + payload.getString("remarks");
	}

	private static String cell(JSONArray rows, int row, String column) {
		// String.valueOf turns a JSON null VALUE into the text "null", which lets the assertions
		// compare null cells as strings.
		return String.valueOf(rows.getJSONObject(row).getJSONObject(column).get("VALUE"));
	}

	@Test
	void licensedMachinesAreFilteredAndCarryCheckboxPayload() throws Exception {
		// Machine 1 is a live workstation, machine 2 a live server with one retirement on record,
		// machine 3 is retired, and machine 4 belongs to customer 2. Each machine has one MAC
		// address.
		sql("DELETE FROM DeployedMachines", "DELETE FROM DeployedMACAddresses", "DELETE FROM LicenseModificationHistory",
				"INSERT INTO LicenseModificationHistory (MACHINE_ID, MODIFICATION_TYPE, REASON_ID) VALUES (2, 0, 1)",
				"INSERT INTO DeployedMachines (MACHINE_ID, MACHINE_TYPE, LIVE_STATUS, CUSTOMER_ID) VALUES (1, 2, 1, 1), (2, 1, 1, 1), (3, 2, 2, 1), (4, 2, 1, 2)",
				"INSERT INTO DeployedMACAddresses (MAC_ADDRESS_ID, MACHINE_ID, MAC_ADDRESS) VALUES (1, 1, 'AA'), (2, 2, 'BB'), (3, 3, 'CC'), (4, 4, 'DD')");
		// Of the four machines, only 1 and 2 pass: machine 3 fails licenseStatus=1 and machine 4
		// is another customer's. MACHINE_TYPE 2 shows as Workstation and 1 as Server.
		JSONObject view = json(call("GET", "views/LicenseMachineView?licenseStatus=1&machineType=-1&licenseApplied=2", null, null));
		JSONArray rows = view.getJSONArray("rows");
		assertEquals(2, rows.length(), view.toString());
		assertEquals("AA", cell(rows, 0, "DeployedMACAddresses.MAC_ADDRESS"));
		assertEquals("Workstation", cell(rows, 0, "DeployedMachines.MACHINE_TYPE"));
		assertEquals("Server", cell(rows, 1, "DeployedMachines.MACHINE_TYPE"));
		assertEquals("false:", checkbox(rows, 0));
		// Machine 2 has been retired as often as one machine may be.
		assertEquals("true:This computer has been retired as often as allowed.", checkbox(rows, 1));
		assertEquals("RETRIEVAL_ENABLED_WITH_LIMIT", view.getJSONObject("attributes").getString("RetrievalPolicy"));
		// Customer columns are for the MSP summary, the licensing product column for other products.
		assertEquals("[\"checkbox\",\"DeployedMACAddresses.MAC_ADDRESS\",\"DeployedMachines.MACHINE_TYPE\"]", headers(view));
		// Machines managed by the host's own licence: none, so licenseApplied=1 keeps nothing.
		assertEquals(0, rows("LicenseMachineView?licenseStatus=1&licenseApplied=1").length());
		// machineType=1 keeps only machine 2, the server.
		assertEquals(1, rows("LicenseMachineView?licenseStatus=1&machineType=1").length());
		// A retired workstation can be retrieved while free workstation licences are left.
		JSONArray retired = rows("LicenseMachineView?licenseStatus=2");
		assertEquals("false:", checkbox(retired, 0));
		// Exports and users without write roles get no checkbox.
		assertFalse(rows("LicenseMachineView?licenseStatus=1&isExport=true").getJSONObject(0).has("checkbox"));
	}

	@Test
	void mspSummaryShowsActiveAndDeletedCustomersOfTheMachines() throws Exception {
		// Machine 2 has no customer of its own. It belongs to deleted customer 7, through the
		// mapping table, with DELETED_TIME 86400000.
		sql("DELETE FROM DeployedMachines", "DELETE FROM DeployedMACAddresses", "DELETE FROM OSDDeletedCustomerDetails", "DELETE FROM DeletedCustomerToMachineMapping",
				"INSERT INTO DeployedMachines (MACHINE_ID, MACHINE_TYPE, LIVE_STATUS, CUSTOMER_ID) VALUES (1, 2, 1, 1), (2, 2, 1, NULL)",
				"INSERT INTO DeployedMACAddresses (MAC_ADDRESS_ID, MACHINE_ID, MAC_ADDRESS) VALUES (1, 1, 'AA'), (2, 2, 'BB')",
				"INSERT INTO OSDDeletedCustomerDetails (CUSTOMER_ID, ORIGINAL_CUSTOMER_ID, CUSTOMER_NAME, DELETED_TIME) VALUES (7, 3, 'Lab (Deleted)', 86400000)",
				"INSERT INTO DeletedCustomerToMachineMapping (CUSTOMER_ID, MACHINE_ID) VALUES (7, 2)");
		System.setProperty("osd.msp", "true");
		try {
			// customerStatus=-1 returns both machines, the active customer's row first. X-Customer
			// all makes this the summary across customers.
			JSONArray rows = rows("LicenseMachineView?licenseStatus=1&customerStatus=-1", "X-Customer", "all");
			assertEquals("Default Customer", cell(rows, 0, "CustomerInfo.CUSTOMER_NAME"));
			assertEquals("Lab (Deleted)", cell(rows, 1, "CustomerInfo.CUSTOMER_NAME"));
			// The expected time is built with the same transformer the view uses, so the assertion
			// does not depend on the date format.
			assertEquals(OSDUtil.getInstance().getTimeForTransformer(86400000L), cell(rows, 1, "CustomerDeletedTime"));
			// customerStatus=0 keeps only the deleted customer's machine BB, while customerName=1
			// keeps only AA.
			assertEquals("BB", cell(rows("LicenseMachineView?licenseStatus=1&customerStatus=0", "X-Customer", "all"), 0, "DeployedMACAddresses.MAC_ADDRESS"));
			assertEquals("AA", cell(rows("LicenseMachineView?licenseStatus=1&customerName=1", "X-Customer", "all"), 0, "DeployedMACAddresses.MAC_ADDRESS"));
			// A single customer's page shows only its machines and no customer columns.
			rows = rows("LicenseMachineView?licenseStatus=1");
			assertEquals(1, rows.length());
			assertFalse(rows.getJSONObject(0).has("CustomerInfo.CUSTOMER_NAME"));
		} finally {
			System.clearProperty("osd.msp");
		}
	}

	@Test
	void deletedCustomersTakeIdsLiveCustomersDoNotHave() throws Exception {
		// The MAC row for machine 2 is inserted before that machine exists. The machine is added
		// below for the new customer Lab.
		sql("DELETE FROM DeployedMachines", "DELETE FROM DeployedMACAddresses", "DELETE FROM OSDDeletedCustomerDetails",
				"INSERT INTO DeployedMachines (MACHINE_ID, MACHINE_TYPE, LIVE_STATUS, CUSTOMER_ID) VALUES (1, 2, 1, 1)",
				"INSERT INTO DeployedMACAddresses (MAC_ADDRESS_ID, MACHINE_ID, MAC_ADDRESS) VALUES (1, 1, 'AA'), (2, 2, 'BB')");
		long lab = json(call("POST", "customers", "application/json", "{\"customerName\":\"Lab\"}", "X-Customer", "all")).getLong("customerID");
		sql("INSERT INTO DeployedMachines (MACHINE_ID, MACHINE_TYPE, LIVE_STATUS, CUSTOMER_ID) VALUES (2, 2, 1, " + lab + ")");
		call("DELETE", "customers/" + lab, null, null, "X-Customer", "all");
		// The table was emptied above, so this reads the ID of the one record that Lab's deletion
		// created.
		Object deleted = value("SELECT CUSTOMER_ID FROM OSDDeletedCustomerDetails");
		System.setProperty("osd.msp", "true");
		try {
			// Filtering by the deleted ID returns only BB. If that ID were live customer 1's, AA
			// would match as well.
			JSONArray rows = rows("LicenseMachineView?licenseStatus=1&customerName=" + deleted, "X-Customer", "all");
			assertEquals(1, rows.length());
			assertEquals("BB", cell(rows, 0, "DeployedMACAddresses.MAC_ADDRESS"));
		} finally {
			System.clearProperty("osd.msp");
		}
	}

	@Test
	void customerSummaryExportsActiveAndDeletedCustomers() throws Exception {
		// Customer 1 has live machines 1 (workstation) and 2 (server) and retired machine 4.
		// Machine 3 has no customer and is mapped to deleted customer 7.
		sql("DELETE FROM DeployedMachines", "DELETE FROM OSDDeletedCustomerDetails", "DELETE FROM DeletedCustomerToMachineMapping",
				"INSERT INTO DeployedMachines (MACHINE_ID, MACHINE_TYPE, LIVE_STATUS, CUSTOMER_ID) VALUES (1, 2, 1, 1), (2, 1, 1, 1), (3, 2, 1, NULL), (4, 2, 2, 1)",
				"INSERT INTO OSDDeletedCustomerDetails (CUSTOMER_ID, ORIGINAL_CUSTOMER_ID, CUSTOMER_NAME, DELETED_TIME) VALUES (7, 3, 'Lab (Deleted)', 0)",
				"INSERT INTO DeletedCustomerToMachineMapping (CUSTOMER_ID, MACHINE_ID) VALUES (7, 3)");
		// In this export the deleted customer comes first. It has one machine, no server, one
		// workstation, and "--" for retired machines. Default Customer counts its two live
		// machines, one server and one workstation, plus machine 4 as retired.
		JSONArray rows = rows("OSDCustomerSummary?isExport=true&customerStatus=2", "X-Customer", "all");
		assertEquals("Lab (Deleted)|1|0|1|--", String.join("|", cell(rows, 0, "CustomerInfo.CUSTOMER_NAME"), cell(rows, 0, "DeployedMachines.MACHINE_ID"),
				cell(rows, 0, "DeployedMachines.SERVER"), cell(rows, 0, "DeployedMachines.WORKSTATION"), cell(rows, 0, "RetiredMachines")));
		assertEquals("Default Customer|2|1|1|1", String.join("|", cell(rows, 1, "CustomerInfo.CUSTOMER_NAME"), cell(rows, 1, "DeployedMachines.MACHINE_ID"),
				cell(rows, 1, "DeployedMachines.SERVER"), cell(rows, 1, "DeployedMachines.WORKSTATION"), cell(rows, 1, "RetiredMachines")));
		// On screen the cells keep their values: a deleted customer has no active name.
		assertEquals("null", cell(rows("OSDCustomerSummary?customerStatus=2", "X-Customer", "all"), 0, "CustomerInfo.CUSTOMER_NAME"));
	}

	@Test
	void remoteOfficesShowRemarksReplicationAndSchedule() throws Exception {
		// The date two days ahead gives the only weekday of policy 6, so office 3's next window is
		// midnight of that day. Policy 5 covers every weekday from 00:00 to 00:00, so its window
		// counts as open now.
		Calendar next = Calendar.getInstance();
		next.add(Calendar.DAY_OF_MONTH, 2);
		// Only Pune has remarks, a policy and share repository 20, which has three image
		// replication rows. Chennai and Delhi each get a distribution server row with a different
		// DS_STATUS.
		sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (1, 'Pune', 1), (2, 'Chennai', 1), (3, 'Delhi', 1)",
				"INSERT INTO OSDDSDetails (BRANCH_OFFICE_ID, REMARKS) VALUES (1, 'Ready'), (2, NULL), (3, NULL)",
				"INSERT INTO DisServerDetails (RESOURCE_ID, BRANCH_OFFICE_ID, DS_STATUS, REMARKS) VALUES (10, 2, 29, 'OSDCOMMON0037@@@64'), (11, 3, 27, NULL)",
				"INSERT INTO ReplicationPolicyDetails VALUES (5, 'Always', '1,2,3,4,5,6,7', '00:00', '00:00'), (6, 'Weekly', '" + next.get(Calendar.DAY_OF_WEEK) + "', '00:00', '00:00')",
				"INSERT INTO OSDPolicyToBranchOfficeRel (BRANCH_OFFICE_ID, POLICY_ID) VALUES (1, 5), (3, 6)",
				"INSERT INTO ShareRepoToBranchOfficeRel (BRANCH_OFFICE_ID, SHARE_REPOSITORY_ID) VALUES (1, 20)",
				"INSERT INTO ImageReplicationDetails (IMAGE_ID, SHARE_REPOSITORY_ID, REPLICATION_STATUS) VALUES (1, 20, 1), (2, 20, 0), (3, 20, -2)");
		JSONObject view = json(call("GET", "views/OSDRemoteOffice", null, null));
		JSONArray rows = view.getJSONArray("rows");
		assertEquals("Ready|Configured|Replication window is open", String.join("|", cell(rows, 0, "OSDDSDetails.REMARKS"),
				cell(rows, 0, "OSDPolicyToBranchOfficeRel.POLICY_ID"), cell(rows, 0, "nextReplicationSchedule")));
		JSONObject replication = rows.getJSONObject(0).getJSONObject("ImageReplicationStatus").getJSONObject("PAYLOAD");
		// Office 1's replication counts are asserted next to an overall imageReplicationStatus of
		// 0. The total of 2 is lower than the three rows seeded for repository 20.
		assertEquals(0, replication.getInt("imageReplicationStatus"));
		assertTrue(new JSONObject("{\"total\":2,\"success\":1,\"failed\":1,\"inProgress\":0}").similar(replication.getJSONObject("imageReplicationStatusDetails")));
		JSONObject failed = rows.getJSONObject(1).getJSONObject("OSDDSDetails.REMARKS");
		// The coded remark stored for office 2 is shown as a readable message, with the value
		// after @@@ placed in it.
		assertEquals("Data transfer rate 64 is not allowed.", failed.getString("VALUE"));
		// DS_STATUS 29 is reported as a failed installation in the remark's payload.
		assertTrue(failed.getJSONObject("PAYLOAD").getBoolean("isInstallationFailed"));
		// An office with no policy row shows "Not configured" and has no next schedule.
		assertEquals("Not configured|--", cell(rows, 1, "OSDPolicyToBranchOfficeRel.POLICY_ID") + "|" + cell(rows, 1, "nextReplicationSchedule"));
		// Office 2 has no share repository, and its replication status is -1.
		assertEquals(-1, rows.getJSONObject(1).getJSONObject("ImageReplicationStatus").getJSONObject("PAYLOAD").getInt("imageReplicationStatus"));
		// The time fields are cleared so the expected value is midnight on the policy's day.
		next.set(Calendar.HOUR_OF_DAY, 0);
		next.set(Calendar.MINUTE, 0);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		// Office 3 has DS_STATUS 27 and no remark, which shows as the installing message.
		assertEquals("The distribution server is being installed.|" + OSDUtil.getInstance().getTimeForTransformer(next.getTimeInMillis()),
				cell(rows, 2, "OSDDSDetails.REMARKS") + "|" + cell(rows, 2, "nextReplicationSchedule"));
		assertEquals("[\"BranchOfficeDetails.BRANCH_OFFICE_NAME\",\"OSDDSDetails.REMARKS\",\"ImageReplicationStatus\",\"ReplicationPolicyDetails.POLICY_NAME\","
				+ "\"OSDPolicyToBranchOfficeRel.POLICY_ID\",\"nextReplicationSchedule\",\"Action\"]", headers(view));
		// Exports leave out the actions and the replication status.
		assertFalse(headers(json(call("GET", "views/OSDRemoteOffice?isExport=true", null, null))).contains("Action"));
	}

	@Test
	void deploymentDriversByStatusAndRemoteOffice() throws Exception {
		// Installations 1, 2, 4 and 5 belong to deployment 1 and installation 3 to removed
		// deployment 2. Installations 1 and 4 reach driver details 100 and 101 through the INF
		// table. Zip 501 of detail 100 went to offices 1 and 2, and zip 502 of detail 101 only to
		// office 1.
		sql("INSERT INTO DeploymentDetails (DEPLOYMENT_ID, IS_REMOVED, CUSTOMER_ID) VALUES (1, 0, 1), (2, 1, 1)",
				"INSERT INTO Manufacturer (MANUFACTURER_ID, MANUFACTURER_NAME) VALUES (1, 'Intel')",
				"INSERT INTO DeploymentDriverDetails (DRIVER_ID, DRIVER_NAME, DEVICE_CLASS, MANUFACTURER_ID) VALUES (1, 'Net', 'Network', 1), (2, 'Audio', 'Media', NULL)",
				"INSERT INTO PDDriverInstallation (DRIVER_INSTALLATION_ID, DEPLOYMENT_ID, DRIVER_ID, STATUS) VALUES (1, 1, 1, 1), (2, 1, 2, 0), (3, 2, 2, 0), (4, 1, 1, 2), (5, 1, 2, 4)",
				"INSERT INTO DeploymentDriverINFDetails VALUES (1, 100), (4, 101)", "INSERT INTO DriverLibraryDetails (DRIVER_DETAILS_ID) VALUES (100), (101)",
				"INSERT INTO ZipFileDriverFolderRel (ZIP_FILE_ID, DRIVER_DETAILS_ID) VALUES (500, 100), (501, 100), (502, 101)",
				"INSERT INTO ZipFileROReplicationStatus VALUES (500, 1, 0), (501, 1, 1), (501, 2, 2), (502, 1, 1)");
		JSONObject view = json(call("GET", "views/DeploymentDrivers?deploymentID=1&deploymentDeviceInstallationStatus=1", null, null));
		JSONArray rows = view.getJSONArray("rows");
		assertEquals(2, rows.length(), view.toString());
		// Only the driver's latest zip file counts, once per office it went to.
		assertEquals("Net|Intel|1,2", cell(rows, 0, "DeploymentDriverDetails.DRIVER_NAME") + "|" + cell(rows, 0, "Manufacturer.MANUFACTURER_NAME") + "|"
				+ String.join(",", new java.util.TreeSet<>(java.util.Arrays.asList(cell(rows, 0, "DriverReplicationStatus").split(",")))));
		assertEquals("1", view.getJSONObject("attributes").getString("deploymentID"));
		// For one office: its replication alone; a driver replicated only to other offices keeps its row.
		rows = rows("DeploymentDrivers?deploymentID=1&remoteOfficeID=2");
		assertEquals("2|null", cell(rows, 0, "DriverReplicationStatus") + "|" + cell(rows, 1, "DriverReplicationStatus"));
		// The third row is installation 4: its zip 502 went only to office 1, so it shows null for
		// office 2.
		assertEquals("Net|null", cell(rows, 2, "DeploymentDriverDetails.DRIVER_NAME") + "|" + cell(rows, 2, "DriverReplicationStatus"));
		assertEquals(4, rows.length());
		// Status 4 matches only installation 5.
		assertEquals(1, rows("DeploymentDrivers?deploymentID=1&deploymentDeviceInstallationStatus=4").length());
		// Missed drivers leave out removed deployments.
		rows = rows("MissedDeploymentDrivers?deploymentDeviceInstallationStatus=0");
		// Of the two status-0 installations, only 2 remains; 3 is in the removed deployment.
		assertEquals(1, rows.length());
		assertEquals("Audio", cell(rows, 0, "DeploymentDriverDetails.DRIVER_NAME"));
		// The plain view without a deploymentID keeps both status-0 installations.
		assertEquals(2, rows("DeploymentDrivers?deploymentDeviceInstallationStatus=0").length());
	}
}
