/*
 * Drives the licence endpoints under osdeployer/license: the licence counts, retiring and
 * retrieving machines, the retrieval warning, modification reasons, customer details and the
 * errors raised by the request filter. Before each test the history is emptied and five machines
 * are seeded, so every limit and count starts from the same state. Refused requests are checked
 * against the error code they return.
 */
package com.me.osd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.osd.license.api.v1.service.LicenseService;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.WebApplicationException;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LicenseApiTest extends ApiTestSupport {

	/**
	 * The content type sent with every retire and retrieve body.
	 */
	private static final String MODIFICATION = "application/licenseModificationDetails.v1+json";

	@BeforeEach
	void machines() throws Exception {
		// Machines 1 and 2 are live workstations and 3 is a live server, all of customer 1.
		// Machine 4 is customer 1's retired workstation, and machine 5 belongs to customer 2.
		sql("DELETE FROM LicenseModificationHistory", "DELETE FROM DeployedMachines",
				"INSERT INTO DeployedMachines (MACHINE_ID, MACHINE_TYPE, LIVE_STATUS, CUSTOMER_ID) VALUES (1, 2, 1, 1), (2, 2, 1, 1), (3, 1, 1, 1), (4, 2, 2, 1), (5, 2, 1, 2)");
	}

	@Test
	void licenceDetailsCountTheMachinesOfTheCustomer() throws Exception {
		JSONObject details = json(call("GET", "osdeployer/license", null, null)).getJSONObject("licenseDetails");
		assertEquals("Free", details.getString("licenseType"));
		assertEquals(10, details.getInt("purchasedWorkstations"));
		// All three live machines of customer 1 count, whatever their type, and 10 − 3 = 7 remain
		// available. Machine 5 is not counted.
		assertEquals(3, details.getInt("deployedWorkstations"));
		assertEquals(7, details.getInt("availableWorkstations"));
		assertEquals(3, details.getInt("noOfActiveMachines"));
		assertEquals(1, details.getInt("noOfRetiredMachines"));
		// The machine ID lists appear only when includeMachineDetails=true.
		assertTrue(!details.has("activeMachines"));
		details = json(call("GET", "osdeployer/license?includeMachineDetails=true", null, null)).getJSONObject("licenseDetails");
		assertEquals("[1,2,3]", details.getJSONArray("activeMachines").toString());
		assertEquals("[4]", details.getJSONArray("retiredMachines").toString());
	}

	@Test
	void retireThenRetrieveChangeLiveStatusAndRecordEachChange() throws Exception {
		// Machine IDs and the reason are sent as strings, and reason 1 is a retirement reason.
		HttpResponse<String> retired = call("PUT", "osdeployer/license/retire", MODIFICATION, "{\"machineIds\":[\"1\",\"2\"],\"reasonID\":\"1\"}");
		assertEquals(true, json(retired).getBoolean("retirementStatus"), retired.body());
		assertEquals(2L, value("SELECT COUNT(*) FROM DeployedMachines WHERE MACHINE_ID IN (1, 2) AND LIVE_STATUS = 2"));
		// One history row is written per machine, with the requesting user 'admin' as MODIFIED_BY.
		assertEquals(2L, value("SELECT COUNT(*) FROM LicenseModificationHistory WHERE MODIFICATION_TYPE = 0 AND REASON_ID = 1 AND MODIFIED_BY = 'admin'"));

		// Three retirements are all that 12 licensed machines allow (one per five).
		error(call("PUT", "osdeployer/license/retire", MODIFICATION, "{\"machineIds\":[\"3\"],\"reasonID\":\"1\"}"), "OSDLICENSE0003");

		HttpResponse<String> retrieved = call("PUT", "osdeployer/license/retrieve", MODIFICATION, "{\"machineIds\":[\"1\"],\"reasonID\":\"3\"}");
		assertEquals(true, json(retrieved).getBoolean("retrievalStatus"), retrieved.body());
		// Compared with an int, because LIVE_STATUS reads back as Integer while COUNT(*) reads
		// back as Long.
		assertEquals(1, value("SELECT LIVE_STATUS FROM DeployedMachines WHERE MACHINE_ID = 1"));
		assertEquals(1L, value("SELECT COUNT(*) FROM LicenseModificationHistory WHERE MODIFICATION_TYPE = 1"));

		// Machine 1 has been retired once, the limit per machine: retrieving it again warns.
		JSONObject warning = json(call("POST", "osdeployer/license/warning", "application/machineIds.v1+json", "{\"machineIds\":[\"1\",\"3\"]}"));
		assertEquals(true, warning.getBoolean("isRetrievalWarningRequired"));
		assertEquals("[\"1\"]", warning.getJSONArray("lastRetrievalMachineList").toString());
		// Retiring machine 1 again hits the per-machine limit (OSDLICENSE0004), a different code
		// from the overall limit above.
		error(call("PUT", "osdeployer/license/retire", MODIFICATION, "{\"machineIds\":[\"1\"],\"reasonID\":\"1\"}"), "OSDLICENSE0004");
		// A reason of the other kind, and a machine that is not retired, are refused.
		error(call("PUT", "osdeployer/license/retrieve", MODIFICATION, "{\"machineIds\":[\"2\"],\"reasonID\":\"1\"}"), "OSDLICENSE0013");
		error(call("PUT", "osdeployer/license/retrieve", MODIFICATION, "{\"machineIds\":[\"3\"],\"reasonID\":\"3\"}"), "OSDLICENSE0008");
	}

	@Test
	void modificationRequestsWithoutDataAreRefused() throws Exception {
		// An empty body gives GENERIC0001, and a body without machineIds gives GENERIC0003.
		error(call("PUT", "osdeployer/license/retire", MODIFICATION, "{}"), "GENERIC0001");
		error(call("PUT", "osdeployer/license/retrieve", MODIFICATION, "{\"reasonID\":\"3\"}"), "GENERIC0003");
		error(call("POST", "osdeployer/license/warning", "application/machineIds.v1+json", "{\"reasonID\":\"3\"}"), "GENERIC0003");		// A refused request puts the thread's customer filter back.
		// The service is called directly, with no HTTP layer, so the thread-local can be read on
		// the same thread right after the exception.
		LicenseService service = new LicenseService();
		assertThrows(WebApplicationException.class, () -> service.retireMachines(new HashMap(), null));
		// The flag reads back as the string "false" after each refused call.
		assertEquals("false", CustomerInfoThreadLocal.getSkipCustomerFilter());
		assertThrows(WebApplicationException.class, () -> service.retrieveMachines(Map.of("reasonID", "3"), null));
		assertEquals("false", CustomerInfoThreadLocal.getSkipCustomerFilter());
	}

	@Test
	void modificationReasonsAreFilteredByTypeTextAndDefault() throws Exception {
		// The search is not case-sensitive: "COMPUTER WAS" finds "Computer was replaced".
		JSONObject reasons = json(call("GET", "osdeployer/license/modificationReasons?licenseModificationType=0&searchValue=COMPUTER%20WAS&isDefault=true", null, null));
		assertEquals(1, reasons.getJSONArray("existingLicenseModificationReasons").length());
		assertEquals("Computer was replaced", reasons.getJSONArray("existingLicenseModificationReasons").getJSONObject(0).getString("reasonDescription"));
		assertEquals(1, json(call("GET", "osdeployer/license/modificationReasons?licenseModificationType=1", null, null))
				.getJSONArray("existingLicenseModificationReasons").length());
	}

	@Test
	void customerDetailsSuggestAFreeNameForDeletion() throws Exception {
		// The seeded deleted record takes the plain name, so the first free suggestion has the
		// suffix -02.
		sql("INSERT INTO OSDDeletedCustomerDetails (CUSTOMER_ID, ORIGINAL_CUSTOMER_ID, CUSTOMER_NAME, DELETED_TIME) VALUES (90, 7, 'Default Customer (Deleted)', 0)");
		JSONObject details = json(call("GET", "osdeployer/license/customer/1?action=deletion", null, null));
		assertEquals("[\"Default Customer-02 (Deleted)\"]", details.getJSONArray("suggestedCustomerNamesForDeletion").toString());
		assertEquals(3, details.getJSONObject("licenseDetails").getInt("noOfActiveMachines"));
		// Without action=deletion the name suggestions are left out.
		assertTrue(!json(call("GET", "osdeployer/license/customer/1", null, null)).has("suggestedCustomerNamesForDeletion"));
	}

	@Test
	void requestFilterChecksModuleCustomerAndNamedIds() throws Exception {
		// With the module switched off, every request is refused with USER0002. The property is
		// cleared in finally.
		System.setProperty("osd.enabled", "false");
		try {
			error(call("GET", "osdeployer/license", null, null), "USER0002");
		} finally {
			System.clearProperty("osd.enabled");
		}
		// One unknown machine ID, 77, refuses the whole request, including machine 1.
		error(call("PUT", "osdeployer/license/retire", MODIFICATION, "{\"machineIds\":[\"1\",\"77\"],\"reasonID\":\"1\"}"), "OSDLICENSE0012");
		// An unknown reason gets the same code as a reason of the wrong kind.
		error(call("PUT", "osdeployer/license/retire", MODIFICATION, "{\"machineIds\":[\"1\"],\"reasonID\":\"99\"}"), "OSDLICENSE0013");
		error(call("GET", "osdeployer/license/customer/99", null, null), "OSDLICENSE0014");
		// The licence modification paths are exempt from needing a customer; the filter passes the body on.
		HttpResponse<String> noCustomer = call("PUT", "osdeployer/license/retire", MODIFICATION, "{\"machineIds\":[\"5\"],\"reasonID\":\"2\"}", "X-Customer", null);
		assertEquals(true, json(noCustomer).getBoolean("retirementStatus"), noCustomer.body());
	}
}
