/*
 * Exercises the computer settings REST endpoints end to end: each test sends requests through call
 * and upload, reads the JSON bodies with json, and checks the database directly with value. The
 * @BeforeEach step empties the settings, MAC address, machine, task-link and event tables, so
 * every count asserted is absolute for that test. Settings are created through add, and the
 * computerSettingsID it returns feeds the later read, modify, delete and task-association
 * requests. Refusals are checked by passing the response and an expected error code to error.
 */
package com.me.osd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ComputerSettingsApiTest extends ApiTestSupport {

	/**
	 * DETAILS types a body carrying one settings record or a bulk change; IDS types a body
	 * carrying only a list of settings IDs.
	 */
	private static final String DETAILS = "application/computerSettingsDetails.v1+json";
	private static final String IDS = "application/computerSettingsIDs.v1+json";

	@BeforeEach
	void clean() throws Exception {
		// Without this, rows left by other tests would break the exact COUNT(*) results and the
		// not-yet-configured status checked first.
		sql("DELETE FROM EventLog", "DELETE FROM SDTaskToComputerSettingsRel", "DELETE FROM SDTaskDetails", "DELETE FROM MACToComputerSettings", "DELETE FROM DeployedMACAddresses", "DELETE FROM DeployedMachines");
	}

	/**
	 * Fails the test, with the response body as the message, unless computerSettingsAddedStatus is
	 * true, then returns the new ID parsed from the same body.
	 */
	private static long add(String body) throws Exception {
		HttpResponse<String> added = call("POST", "osdeployer/computersettings", DETAILS, body);
		assertEquals(true, json(added).getBoolean("computerSettingsAddedStatus"), added.body());
		return json(added).getLong("computerSettingsID");
	}

	@Test
	void addTwoComputerSettingsAndReadThemBack() throws Exception {
		assertFalse(json(call("GET", "osdeployer/computersettings/status", null, null)).getBoolean("isComputerSettingsConfigured"));
		long first = add("{\"macAddress\":\"aa-bb-cc-dd-ee-01\",\"computerName\":\"PC-01\",\"ipAddress\":\"10.0.0.5\",\"subnetMask\":\"255.255.255.0\"}");
		// This address has no separators; the duplicate refusal further down shows it is stored in
		// the same form as the dashed one.
		add("{\"macAddress\":\"AABBCCDDEE02\",\"computerName\":\"PC-02\"}");
		assertTrue(json(call("GET", "osdeployer/computersettings/status", null, null)).getBoolean("isComputerSettingsConfigured"));
		JSONObject details = json(call("GET", "osdeployer/computersettings/" + first, null, null));
		// The lower-case dashed input comes back upper-cased with colons, so addresses are
		// normalised before storage.
		assertEquals("AA:BB:CC:DD:EE:01", details.getString("macAddress"));
		assertEquals("PC-01", details.getString("computerName"));
		assertEquals("10.0.0.5", details.getString("ipAddress"));
		assertEquals("255.255.255.0", details.getString("subnetMask"));
		// The new addresses belong to machines of customer 1 that hold no licence.
		assertEquals(2L, value("SELECT COUNT(*) FROM DeployedMachines WHERE LIVE_STATUS = 0 AND CUSTOMER_ID = 1"));
		// Each add logs one event whose argument is the computer name, so exactly one event names
		// PC-02.
		assertEquals(1L, value("SELECT COUNT(*) FROM EventLog WHERE REMARKS_KEY = 'osd.computersettings.ADD_EVENT' AND REMARKS_ARGS = 'PC-02'"));

		// A well-formed address without computerName gets GENERIC0003, while an empty body gets
		// GENERIC0001.
		error(call("POST", "osdeployer/computersettings", DETAILS, "{\"macAddress\":\"AA:BB:CC:DD:EE:03\"}"), "GENERIC0003");
		// aa:bb:cc:dd:ee:02 normalises to the address PC-02 was added with as AABBCCDDEE02, so it
		// is refused as a duplicate.
		error(call("POST", "osdeployer/computersettings", DETAILS, "{\"macAddress\":\"aa:bb:cc:dd:ee:02\",\"computerName\":\"PC-03\"}"), "OSDCOMPSETTINGS0004");
	}

	@Test
	void modifyOneAndSeveralThenDeleteOneAndSeveral() throws Exception {
		long first = add("{\"macAddress\":\"AA:BB:CC:DD:EE:01\",\"computerName\":\"PC-01\",\"ipAddress\":\"10.0.0.5\"}");
		long second = add("{\"macAddress\":\"AA:BB:CC:DD:EE:02\",\"computerName\":\"PC-02\"}");
		long third = add("{\"macAddress\":\"AA:BB:CC:DD:EE:03\",\"computerName\":\"PC-03\"}");
		// A single modify replaces the settings: the IP address not sent again is cleared.
		HttpResponse<String> modified = call("PUT", "osdeployer/computersettings/" + first, DETAILS, "{\"macAddress\":\"AA:BB:CC:DD:EE:09\",\"computerName\":\"LAB-01\"}");
		assertEquals(true, json(modified).getBoolean("computerSettingsModifiedStatus"), modified.body());
		JSONObject details = json(call("GET", "osdeployer/computersettings/" + first, null, null));
		assertEquals("AA:BB:CC:DD:EE:09", details.getString("macAddress"));
		assertEquals("LAB-01", details.getString("computerName"));
		// has is false only when the key is absent, so the cleared IP is left out of the reply
		// rather than sent empty.
		assertFalse(details.has("ipAddress"));
		// A bulk modify sets only the shared settings it carries.
		modified = call("PUT", "osdeployer/computersettings", DETAILS, "{\"computerSettingsIDs\":[" + first + "," + second + "],\"subnetMask\":\"255.255.0.0\",\"computerName\":\"X\"}");
		assertEquals(true, json(modified).getBoolean("computerSettingsModifiedStatus"), modified.body());
		assertEquals(2L, value("SELECT COUNT(*) FROM MACToComputerSettings WHERE SUBNET_MASK = '255.255.0.0' AND COMPUTER_NAME IN ('LAB-01', 'PC-02')"));

		assertEquals(true, json(call("DELETE", "osdeployer/computersettings/" + first, null, null)).getBoolean("computerSettingsDeletedStatus"));
		HttpResponse<String> deleted = call("DELETE", "osdeployer/computersettings", IDS, "{\"computerSettingsIDs\":[" + second + "," + third + "]}");
		assertEquals(true, json(deleted).getBoolean("computerSettingsDeletedStatus"), deleted.body());
		assertEquals(0L, value("SELECT COUNT(*) FROM MACToComputerSettings"));
		// A deleted ID gives the same code as another customer's settings.
		error(call("GET", "osdeployer/computersettings/" + first, null, null), "OSDCOMPSETTINGS0001");
	}

	@Test
	void importAddsTheValidRowsAndNamesTheRejectedOne() throws Exception {
		// The first CSV line is a header; the PC-02 row has no IP and is accepted, the PC-03 row
		// has the octet 300 and is rejected.
		HttpResponse<String> imported = upload("osdeployer/computersettings/import", "computerSettingsCSVFile", "settings.csv",
				"MAC Address,Computer Name,IP Address\nAA:BB:CC:DD:EE:01,PC-01,10.0.0.1\nAA:BB:CC:DD:EE:02,PC-02\nAA:BB:CC:DD:EE:03,PC-03,10.0.0.300\n");
		assertEquals(200, imported.statusCode(), imported.body());
		JSONArray rejected = json(imported).getJSONArray("rejectedComputerSettings");
		assertEquals(1, rejected.length());
		assertEquals(4, rejected.getJSONObject(0).getInt("rowNumber"));
		assertEquals("OSDCOMPSETTINGS0005", rejected.getJSONObject(0).getString("errorCode"));
		// PC-01 and PC-02 are stored even though one row was rejected.
		assertEquals(2L, value("SELECT COUNT(*) FROM MACToComputerSettings"));

		// Without a header, a file whose every row is accepted answers 204, and EE:03, rejected
		// before, is now added.
		assertEquals(204, upload("osdeployer/computersettings/import", "computerSettingsCSVFile", "more.csv", "AA:BB:CC:DD:EE:03,PC-03\n").statusCode());
		assertEquals(3L, value("SELECT COUNT(*) FROM MACToComputerSettings"));
		// The file must arrive in the computerSettingsCSVFile part; another field name is refused.
		error(upload("osdeployer/computersettings/import", "otherField", "settings.csv", "x"), "GENERIC0003");
	}

	@Test
	void macAddressesAreListedWithTheirComputerSettings() throws Exception {
		// Machine 50 belongs to customer 2, so its address must not appear in customer 1's list.
		sql("INSERT INTO DeployedMachines (MACHINE_ID, LIVE_STATUS, CUSTOMER_ID) VALUES (50, 1, 2)",
				"INSERT INTO DeployedMACAddresses (MAC_ADDRESS_ID, MACHINE_ID, MAC_ADDRESS) VALUES (50, 50, 'AA:BB:CC:DD:EE:50')");
		long configured = add("{\"macAddress\":\"AA:BB:CC:DD:EE:01\",\"computerName\":\"PC-01\"}");
		HttpResponse<String> created = call("POST", "osdeployer/computersettings/macAddress", "application/macAddressDetails.v1+json",
				"{\"macAddresses\":[\"aa:bb:cc:dd:ee:01\",\"AA-BB-CC-DD-EE-02\"]}");
		assertEquals(true, json(created).getBoolean("macAddressCreatedStatus"), created.body());
		// Only EE:01 from the add and EE:02 from this request lie outside machine 50, so the
		// repeated lower-case EE:01 was not stored twice.
		assertEquals(2L, value("SELECT COUNT(*) FROM DeployedMACAddresses WHERE MACHINE_ID <> 50"));

		JSONArray macAddresses = json(call("GET", "osdeployer/computersettings/macAddress", null, null)).getJSONArray("macAddressWithComputerSettingsIDs");
		assertEquals(2, macAddresses.length());
		for (int i = 0; i < 2; i++) {
			JSONObject macAddress = macAddresses.getJSONObject(i);
			// optLong returns -1 when computerSettingsID is absent: EE:01 must carry the
			// configured ID, EE:02 none.
			assertEquals(macAddress.getString("macAddress").equals("AA:BB:CC:DD:EE:01") ? configured : -1L, macAddress.optLong("computerSettingsID", -1L));
		}
		error(call("POST", "osdeployer/computersettings/macAddress", "application/macAddressDetails.v1+json", "{\"macAddresses\":[\"AA:BB\"]}"), "OSDCOMPSETTINGS0002");
	}

	@Test
	void associatedSDTaskNamesTheSettingsATaskUses() throws Exception {
		long used = add("{\"macAddress\":\"AA:BB:CC:DD:EE:01\",\"computerName\":\"PC-01\"}");
		long unused = add("{\"macAddress\":\"AA:BB:CC:DD:EE:02\",\"computerName\":\"PC-02\"}");
		// Links task 7 to the used settings only, straight in the database.
		sql("INSERT INTO SDTaskDetails (SD_TASK_ID, CUSTOMER_ID) VALUES (7, 1)", "INSERT INTO SDTaskToComputerSettingsRel VALUES (7, " + used + ")");
		JSONObject status = json(call("POST", "osdeployer/computersettings/associatedSDTask", IDS, "{\"computerSettingsIDs\":[" + used + "," + unused + "]}"));
		assertTrue(status.getBoolean("computerSettingsUsedInSDStatus"));
		// Only the IDs a task uses are listed, so the unused ID is left out.
		assertEquals("[" + used + "]", status.getJSONArray("computerSettingsIDs").toString());
		assertFalse(json(call("POST", "osdeployer/computersettings/associatedSDTask", IDS, "{\"computerSettingsIDs\":[" + unused + "]}")).getBoolean("computerSettingsUsedInSDStatus"));
		// Deleting settings a task uses takes them out of the task.
		call("DELETE", "osdeployer/computersettings/" + used, null, null);
		assertEquals(0L, value("SELECT COUNT(*) FROM SDTaskToComputerSettingsRel"));
	}

	@Test
	void settingsAreValidatedAndBelongToTheCustomer() throws Exception {
		long first = add("{\"macAddress\":\"AA:BB:CC:DD:EE:01\",\"computerName\":\"PC-01\"}");
		add("{\"macAddress\":\"AA:BB:CC:DD:EE:02\",\"computerName\":\"PC-02\"}");
		error(call("POST", "osdeployer/computersettings", DETAILS, "{}"), "GENERIC0001");
		error(call("POST", "osdeployer/computersettings", DETAILS, "{\"macAddress\":\"AA:BB:CC:DD:EE\",\"computerName\":\"PC\"}"), "OSDCOMPSETTINGS0002");
		error(call("POST", "osdeployer/computersettings", DETAILS, "{\"macAddress\":\"AA:BB:CC:DD:EE:03\",\"computerName\":\"12345\"}"), "OSDCOMPSETTINGS0003");
		// A sixteen-character name is refused with the same code as an all-digit one, while
		// five-character names such as PC-01 pass.
		error(call("POST", "osdeployer/computersettings", DETAILS, "{\"macAddress\":\"AA:BB:CC:DD:EE:03\",\"computerName\":\"A-NAME-OF-16-CHR\"}"), "OSDCOMPSETTINGS0003");
		// A refused request adds no MAC address, and a modify may not take another's address.
		assertEquals(2L, value("SELECT COUNT(*) FROM DeployedMACAddresses"));
		// Taking the second record's address is refused as a duplicate, as on add.
		error(call("PUT", "osdeployer/computersettings/" + first, DETAILS, "{\"macAddress\":\"AA:BB:CC:DD:EE:02\",\"computerName\":\"PC-01\"}"), "OSDCOMPSETTINGS0004");
		error(call("PUT", "osdeployer/computersettings", DETAILS, "{\"subnetMask\":\"255.0.0.0\"}"), "GENERIC0003");
		// With X-Customer set to 2, customer 1's settings read back as unknown.
		error(call("GET", "osdeployer/computersettings/" + first, null, null, "X-Customer", "2"), "OSDCOMPSETTINGS0001");
	}
}
