/*
 * Exercises the deployment template endpoints under osdeployer/templates from end to end: create,
 * list, read, name checks, default names, single and bulk modify, delete, separation by customer,
 * the action label lists and the machine-pattern settings. Before each test, rows() empties the
 * template-related tables and seeds two images and four packages, so the IDs and counts asserted
 * below depend on that seed. The helpers body(), create() and get() build a valid request, post it
 * and read JSON back. error(...) is given the error code a refused call is expected to carry.
 */
package com.me.osd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeploymentTemplateApiTest extends ApiTestSupport {

	/**
	 * Media type passed with every template create and modify request in this class.
	 */
	private static final String DETAILS = "application/deploymentTemplateDetails.v1+json";
	/**
	 * Two applications whose install indexes are the reverse of their IDs (package 2 installs
	 * first), so the details response can be checked for ordering by index; it is spliced after a
	 * comma into body().
	 */
	private static final String APPS = "\"applications\":[{\"applicationsID\":1,\"applicationsInstallIndex\":2,\"applicationsType\":2},"
			+ "{\"applicationsID\":2,\"applicationsInstallIndex\":1,\"applicationsType\":2}]";

	@BeforeEach
	void rows() throws Exception {
		// The deletes run before the inserts, so each test starts with no templates. Image 1
		// belongs to customer 1 and image 2 to customer 2. Package 3 has type 1 and the others
		// type 2. Package 4 is flagged deleted, so choosing it must be refused.
		sql("DELETE FROM DeploymentTemplate", "DELETE FROM PostDeploymentActions", "DELETE FROM PackageToTemplateMapping",
				"DELETE FROM PackageInstallOrder", "DELETE FROM OSDDeploymentTaskInfo", "DELETE FROM ImageDetails", "DELETE FROM OSDPackage",
				"DELETE FROM OSDPackageToCustRel", "DELETE FROM OSDDeviceTypePattern", "DELETE FROM BranchOfficeDetails", "DELETE FROM OSDDSDetails",
				"INSERT INTO ImageDetails (IMAGE_ID, IMAGE_NAME, STATUS, CUSTOMER_ID) VALUES (1, 'Win11', 1, 1), (2, 'Other', 1, 2)",
				"INSERT INTO OSDPackage (PACKAGE_ID, PACKAGE_NAME, PACKAGE_TYPE, IS_FOR_ALL_CUSTOMERS, IS_DELETED) VALUES (1, 'Office', 2, TRUE, 0), (2, 'Chrome', 2, TRUE, 0),"
						+ " (3, 'NIC driver', 1, TRUE, 0), (4, 'Gone', 2, TRUE, 1)");
	}

	private static String body(String name, String extra) {
		// Pads the name with a space on each side; the tests expect it back trimmed, e.g. " Win11
		// desk " is listed as "Win11 desk". The extra argument must be empty or start with a
		// comma, since it goes just before the closing brace.
		return "{\"templateName\":\" " + name + " \",\"imageID\":\"1\",\"diskAdjustmentAction\":1,\"postDeploymentMachineAction\":1,"
				+ "\"postDeploymentSIDAction\":1" + extra + "}";
	}

	private static long create(String name, String extra) throws Exception {
		// Fails the test, with the response body as the message, unless the created status is
		// true, then returns the new template ID for later calls.
		HttpResponse<String> created = call("POST", "osdeployer/templates", DETAILS, body(name, extra));
		assertEquals(true, json(created).getBoolean("deploymentTemplateCreatedStatus"), created.body());
		return json(created).getLong("templateID");
	}

	private static JSONObject get(String path) throws Exception {
		// The path is appended directly, so it must be empty or start with a slash, as in
		// "/status" or "/" + id.
		return ok(call("GET", "osdeployer/templates" + path, null, null));
	}

	@Test
	void createdTemplateIsListedWithItsDetailsAndTakesItsName() throws Exception {
		// The status flag is false while no template exists and turns true after the first create.
		assertEquals(false, get("/status").getBoolean("isDeploymentTemplateCreated"));
		long id = create("Win11 desk", "," + APPS);
		assertEquals(true, get("/status").getBoolean("isDeploymentTemplateCreated"));
		// The list endpoint answers with a bare JSON array, so it is parsed here instead of going
		// through get().
		JSONArray list = new JSONArray(call("GET", "osdeployer/templates", null, null).body());
		assertEquals("Win11 desk", list.getJSONObject(0).getString("templateName"));
		assertEquals("Win11", list.getJSONObject(0).getString("imageName"));
		JSONObject details = get("/" + id);
		assertEquals(1, details.getInt("postDeploymentSIDAction"));
		JSONArray apps = details.getJSONArray("applications");
		// Applications come back in install order: Chrome (ID 2, index 1) first, then Office (ID
		// 1, index 2).
		assertEquals("Chrome", apps.getJSONObject(0).getString("applicationsName"));
		assertEquals(2, apps.getJSONObject(1).getInt("applicationsInstallIndex"));
		// Name checks ignore case: WIN11 DESK clashes with the stored "Win11 desk", while Other is
		// free.
		assertEquals(false, get("/checkName?templateName=WIN11%20DESK").getBoolean("isDeploymentTemplateNameAvailable"));
		assertEquals(true, get("/checkName?templateName=Other").getBoolean("isDeploymentTemplateNameAvailable"));
		String first = get("/defaultName").getString("defaultDeploymentTemplateName");
		// Two default names fetched in a row must differ only in the number after the last hyphen,
		// which rises by one. For example, if the first ends in -4, the expected second name is
		// the first with its trailing digits stripped and 5 appended.
		assertEquals(first.replaceAll("\\d+$", "") + (Integer.parseInt(first.substring(first.lastIndexOf('-') + 1)) + 1),
				get("/defaultName").getString("defaultDeploymentTemplateName"));
		// A create writes one event log row with the create event key and the trimmed name as its
		// argument.
		assertEquals(1L, value("SELECT COUNT(*) FROM EventLog WHERE REMARKS_KEY = 'osd.template.CREATE_TEMPLATE_EVENT' AND REMARKS_ARGS = 'Win11 desk'"));

		// A name that differs only in case is refused as a duplicate. Giving both applications
		// install index 1 is refused as well.
		error(call("POST", "osdeployer/templates", DETAILS, body("win11 Desk", "")), "OSDTEMPLATE0001");
		error(call("POST", "osdeployer/templates", DETAILS, body("Twice", "," + APPS.replace("\"applicationsInstallIndex\":2", "\"applicationsInstallIndex\":1"))), "OSDAPPLICATIONS0007");
	}

	@Test
	void createIsRefusedForBadDetails() throws Exception {
		// A body without the action fields gets the generic input error.
		error(call("POST", "osdeployer/templates", DETAILS, "{\"templateName\":\"A\",\"imageID\":1}"), "GENERIC0003");
		// The replace drops the original SID action, so the body ends with
		// "postDeploymentMachineAction":1,"postDeploymentSIDAction":3 and carries only the
		// out-of-range SID value 3.
		error(call("POST", "osdeployer/templates", DETAILS, body("A", ",\"postDeploymentSIDAction\":3").replace("1,\"postDeploymentSIDAction\":1", "1")), "OSDTEMPLATE0003");
		// Turns imageID "1" into "2", an image of customer 2, which the caller's customer may not
		// use.
		error(call("POST", "osdeployer/templates", DETAILS, body("A", "").replace("\"1\"", "\"2\"")), "OSDIMAGE0001");
		// Swaps in package 4, the one flagged deleted.
		error(call("POST", "osdeployer/templates", DETAILS, body("A", "," + APPS.replace("\"applicationsID\":2", "\"applicationsID\":4"))), "OSDAPPLICATIONS0001");
		error(call("GET", "osdeployer/templates/checkName", null, null), "GENERIC0003");
		// None of the refused requests left a template row behind.
		assertEquals(0L, value("SELECT COUNT(*) FROM DeploymentTemplate"));
	}

	@Test
	void modifyOneAndBulkModifyTwo() throws Exception {
		long first = create("First", "," + APPS);
		long second = create("Second", "");
		// The modify replaces the application list instead of adding to it. Afterwards only
		// package 3 remains, and PackageInstallOrder holds a single row, because Second has no
		// applications.
		HttpResponse<String> modified = call("PUT", "osdeployer/templates/" + first, DETAILS,
				body("First v2", ",\"applications\":[{\"applicationsID\":3,\"applicationsInstallIndex\":1,\"applicationsType\":1}]"));
		assertEquals(true, json(modified).getBoolean("deploymentTemplateModifiedStatus"), modified.body());
		JSONObject details = get("/" + first);
		assertEquals("First v2", details.getString("templateName"));
		assertEquals(1, details.getJSONArray("applications").length());
		assertEquals(1L, value("SELECT COUNT(*) FROM PackageInstallOrder"));
		// Renaming First to the name Second already holds is refused.
		error(call("PUT", "osdeployer/templates/" + first, DETAILS, body("Second", "")), "OSDTEMPLATE0001");

		// Bulk modify sets only the fields it is given, on every listed template; other fields,
		// such as the name First v2, are left as they were.
		HttpResponse<String> bulk = call("PUT", "osdeployer/templates", DETAILS,
				"{\"templateIDs\":[" + first + "," + second + "],\"postDeploymentSIDAction\":2,\"diskAdjustmentAction\":3}");
		assertEquals(true, json(bulk).getBoolean("deploymentTemplateBulkModifiedStatus"), bulk.body());
		for (long id : new long[] { first, second }) {
			assertEquals(2, get("/" + id).getInt("postDeploymentSIDAction"));
			assertEquals(3, get("/" + id).getInt("diskAdjustmentAction"));
		}
		assertEquals("First v2", get("/" + first).getString("templateName"));
		// A bulk request without templateIDs is a generic input error.
		error(call("PUT", "osdeployer/templates", DETAILS, "{\"diskAdjustmentAction\":3}"), "GENERIC0003");
	}

	@Test
	void deleteRemovesUnusedTemplatesAndKeepsThoseTasksUse() throws Exception {
		long used = create("Used", "," + APPS);
		long single = create("Single", "," + APPS);
		long unused = create("Unused", "");
		// Task 7 uses Used and is committed (1). Task 8 points at Unused with COMMITTED -2, and
		// the assertions below expect it to be ignored, leaving Unused free.
		sql("INSERT INTO OSDDeploymentTaskInfo (DEPLOYMENT_TASK_ID, TASK_NAME, TEMPLATE_ID, COMMITTED, CUSTOMER_ID) VALUES (7, 'Lab task', " + used
				+ ", 1, 1), (8, 'Deleted task', " + unused + ", -2, 1)");
		JSONArray tasks = get("/" + used + "/associatedDetails").getJSONArray("deploymentTemplateAssociatedDetails");
		assertEquals("Lab task", tasks.getJSONObject(0).getString("taskName"));
		assertEquals(0, get("/" + unused + "/associatedDetails").getJSONArray("deploymentTemplateAssociatedDetails").length());
		// Of the IDs asked about, only those a counted task still uses come back.
		assertEquals("[" + used + "]", get("/associatedTemplates?templateIDs=" + used + "," + unused).getJSONArray("templateIDs").toString());

		// Deleting Single removes its two package mappings and leaves the two of Used.
		HttpResponse<String> deleted = call("DELETE", "osdeployer/templates/" + single, null, null);
		assertEquals(true, json(deleted).getBoolean("deploymentTemplateDeletedStatus"), deleted.body());
		assertEquals(2L, value("SELECT COUNT(*) FROM PackageToTemplateMapping"));
		// A bulk delete removes Unused outright. Used stays with STATUS 2 because a task uses it,
		// together with its two install-order rows. It no longer counts for the status flag, and
		// reading or deleting it answers as not found.
		deleted = call("DELETE", "osdeployer/templates", "application/deploymentTemplateIDs.v1+json", "{\"templateIDs\":[" + used + "," + unused + "]}");
		assertEquals(true, json(deleted).getBoolean("deploymentTemplatesDeletedStatus"), deleted.body());
		assertEquals(2, value("SELECT STATUS FROM DeploymentTemplate WHERE TEMPLATE_ID = " + used));
		assertEquals(1L, value("SELECT COUNT(*) FROM DeploymentTemplate"));
		assertEquals(2L, value("SELECT COUNT(*) FROM PackageInstallOrder"));
		assertEquals(false, get("/status").getBoolean("isDeploymentTemplateCreated"));
		error(call("GET", "osdeployer/templates/" + used, null, null), "OSDTEMPLATE0002");
		error(call("DELETE", "osdeployer/templates/" + used, null, null), "OSDTEMPLATE0002");
	}

	@Test
	void templatesOfAnotherCustomerAreNotFound() throws Exception {
		long id = create("Mine", "");
		// A template of customer 1 is not found when the X-Customer header says 2, and customer
		// 2's list is empty.
		error(call("GET", "osdeployer/templates/" + id, null, null, "X-Customer", "2"), "OSDTEMPLATE0002");
		assertEquals(0, new JSONArray(call("GET", "osdeployer/templates", null, null, "X-Customer", "2").body()).length());
	}

	@Test
	void actionListsCarryTheirLabels() throws Exception {
		// The disk list has three entries, and entry 1 carries the label checked next.
		JSONArray disk = new JSONArray(call("GET", "osdeployer/templates/diskAdjustmentActions", null, null).body());
		assertEquals(3, disk.length());
		assertEquals("Extend the OS partition into the free space", disk.getJSONObject(1).getString("diskAdjustmentActionLabel"));
		JSONArray machine = new JSONArray(call("GET", "osdeployer/templates/postDeploymentMachineActions", null, null).body());
		assertEquals("Shut down the machine", machine.getJSONObject(1).getString("postDeploymentMachineActionLabel"));
		JSONArray sid = new JSONArray(call("GET", "osdeployer/templates/postDeploymentSIDActions", null, null).body());
		// The second SID entry carries action value 2 and its label.
		assertEquals(2, sid.getJSONObject(1).getInt("postDeploymentSIDAction"));
		assertEquals("Keep the SID of the image", sid.getJSONObject(1).getString("postDeploymentSIDActionLabel"));
	}

	@Test
	void machinePatternsPerDeviceTypeAndRemoteOfficeWithinTheLimits() throws Exception {
		// Device-type and remote-office patterns both allow 5 entries.
		JSONObject limits = get("/machinePatternsLimits");
		assertEquals(5, limits.getInt("deviceTypeMachinePatternsLimit"));
		assertEquals(5, limits.getInt("remoteOfficeMachinePatternsLimit"));
		String type = "application/deviceTypeMachinePatterns.v1+json";
		// Entry 1 of the device-type list is Laptop with default pattern LT. Updating device type
		// 2 changes that entry, which shows Laptop is type 2.
		JSONObject laptop = get("/deviceTypeMachinePatterns").getJSONArray("deviceTypeMachinePatterns").getJSONObject(1);
		assertEquals("Laptop", laptop.getString("deviceTypeLabel"));
		assertEquals("LT", laptop.getString("machinePattern"));
		HttpResponse<String> updated = call("PUT", "osdeployer/templates/deviceTypeMachinePatterns", type,
				"{\"deviceTypeMachinePatterns\":[{\"deviceType\":2,\"machinePattern\":\"NB\"}]}");
		assertEquals(true, json(updated).getBoolean("deviceTypeMachinePatternsUpdatedStatus"), updated.body());
		assertEquals("NB", get("/deviceTypeMachinePatterns").getJSONArray("deviceTypeMachinePatterns").getJSONObject(1).getString("machinePattern"));
		// Customer 2 still sees LT, so patterns are kept per customer.
		assertEquals("LT", json(call("GET", "osdeployer/templates/deviceTypeMachinePatterns", null, null, "X-Customer", "2"))
				.getJSONArray("deviceTypeMachinePatterns").getJSONObject(1).getString("machinePattern"));
		// Unknown device type 9 is refused with one code. The seven-letter DESKTOP is refused with
		// another, while the two-letter NB was accepted.
		error(call("PUT", "osdeployer/templates/deviceTypeMachinePatterns", type, "{\"deviceTypeMachinePatterns\":[{\"deviceType\":9,\"machinePattern\":\"X\"}]}"),
				"OSDTEMPLATE0004");
		error(call("PUT", "osdeployer/templates/deviceTypeMachinePatterns", type, "{\"deviceTypeMachinePatterns\":[{\"deviceType\":1,\"machinePattern\":\"DESKTOP\"}]}"),
				"OSDTEMPLATE0005");

		// Office 1 (customer 1) and office 2 (customer 2) get an OSDDSDetails row, and office 3
		// does not. Only office 1 then appears in customer 1's list.
		sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (1, 'New York', 1), (2, 'Oslo', 2), (3, 'No server', 1)",
				"INSERT INTO OSDDSDetails (BRANCH_OFFICE_ID) VALUES (1), (2)");
		type = "application/remoteOfficeMachinePatterns.v1+json";
		updated = call("PUT", "osdeployer/templates/remoteOfficeMachinePatterns", type, "{\"remoteOfficeMachinePatterns\":[{\"remoteOfficeID\":1,\"machinePattern\":\"NY\"}]}");
		assertEquals(true, json(updated).getBoolean("remoteOfficeMachinePatternsUpdatedStatus"), updated.body());
		JSONArray offices = get("/remoteOfficeMachinePatterns").getJSONArray("remoteOfficeMachinePatterns");
		assertEquals(1, offices.length());
		assertEquals("NY", offices.getJSONObject(0).getString("machinePattern"));
		// Office 2 belongs to customer 2, so it cannot be set from customer 1.
		error(call("PUT", "osdeployer/templates/remoteOfficeMachinePatterns", type, "{\"remoteOfficeMachinePatterns\":[{\"remoteOfficeID\":2,\"machinePattern\":\"OS\"}]}"),
				"OSDCOMMON0015");
		// NEWYORK is refused with the same code as DESKTOP, while NY passes.
		error(call("PUT", "osdeployer/templates/remoteOfficeMachinePatterns", type, "{\"remoteOfficeMachinePatterns\":[{\"remoteOfficeID\":1,\"machinePattern\":\"NEWYORK\"}]}"),
				"OSDTEMPLATE0005");
	}
}
