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

	private static String headers(JSONObject view) {
		JSONArray names = new JSONArray();
		view.getJSONArray("headers").forEach(header -> names.put(((JSONObject) header).getString("columnName")));
		return names.toString();
	}

	private static String checkbox(JSONArray rows, int row) {
		JSONObject payload = rows.getJSONObject(row).getJSONObject("checkbox").getJSONObject("PAYLOAD");
		return payload.getBoolean("isDisabled") + ":" + payload.getString("remarks");
	}

	private static String cell(JSONArray rows, int row, String column) {
		return String.valueOf(rows.getJSONObject(row).getJSONObject(column).get("VALUE"));
	}

	@Test
	void licensedMachinesAreFilteredAndCarryCheckboxPayload() throws Exception {
		sql("DELETE FROM DeployedMachines", "DELETE FROM DeployedMACAddresses", "DELETE FROM LicenseModificationHistory",
				"INSERT INTO LicenseModificationHistory (MACHINE_ID, MODIFICATION_TYPE, REASON_ID) VALUES (2, 0, 1)",
				"INSERT INTO DeployedMachines (MACHINE_ID, MACHINE_TYPE, LIVE_STATUS, CUSTOMER_ID) VALUES (1, 2, 1, 1), (2, 1, 1, 1), (3, 2, 2, 1), (4, 2, 1, 2)",
				"INSERT INTO DeployedMACAddresses (MAC_ADDRESS_ID, MACHINE_ID, MAC_ADDRESS) VALUES (1, 1, 'AA'), (2, 2, 'BB'), (3, 3, 'CC'), (4, 4, 'DD')");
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
		assertEquals(1, rows("LicenseMachineView?licenseStatus=1&machineType=1").length());
		// A retired workstation can be retrieved while free workstation licences are left.
		JSONArray retired = rows("LicenseMachineView?licenseStatus=2");
		assertEquals("false:", checkbox(retired, 0));
		// Exports and users without write roles get no checkbox.
		assertFalse(rows("LicenseMachineView?licenseStatus=1&isExport=true").getJSONObject(0).has("checkbox"));
	}
}
