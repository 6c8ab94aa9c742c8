/*
 * Drives deployment tasks through their lifecycle: default names and broadcast types, creation
 * rules, modification, target editing and CSV import, start, pause, resume, timer end and stop,
 * licence limits, auth codes, migration and deletion. The @BeforeEach step resets task, machine,
 * template, image, media and resource rows to a known set and clears what AgentStandIn and
 * MulticastServerStandIn were handed, since those singletons keep their lists between tests.
 * Bodies are built as JSON strings by task and macs, tasks are created with create and read back
 * through get, and licences and deployment rows are checked in the database with value.
 */
package com.me.osd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.stub.AgentStandIn;
import com.me.osd.stub.MulticastServerStandIn;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeploymentTaskApiTest extends ApiTestSupport {

	private static final String DETAILS = "application/deploymentTaskDetails.v1+json";
	private static final String TASKS = "osdeployer/tasks";

	@BeforeEach
	void rows() throws Exception {
		// Removing the OSDParameter rows ending in task-suffix lets the default names checked
		// below start at 1. Templates 1 and 2 are customer 1's, using the Windows 11 Pro and
		// Windows Server 2022 images; template 3 is customer 2's.
		sql("DELETE FROM OSDDeploymentTaskInfo", "DELETE FROM OSDTaskTargetMachines", "DELETE FROM TaskToPEMediaRel", "DELETE FROM DeploymentDetails",
				"DELETE FROM DeployedMachines", "DELETE FROM DeployedMACAddresses", "DELETE FROM DeploymentTemplate", "DELETE FROM ImageDetails",
				"DELETE FROM PEMediaDetails", "DELETE FROM OSDResource", "DELETE FROM EventLog", "DELETE FROM OSDParameter WHERE PARAM_NAME LIKE '%task-suffix'",
				"INSERT INTO ImageDetails (IMAGE_ID, STATUS, CUSTOMER_ID, CAPTURED_OS) VALUES (1, 1, 1, 'Windows 11 Pro'), (2, 1, 1, 'Windows Server 2022')",
				"INSERT INTO DeploymentTemplate (TEMPLATE_ID, STATUS, CUSTOMER_ID, IMAGE_ID) VALUES (1, 1, 1, 1), (2, 1, 1, 2), (3, 1, 2, 1)",
				"INSERT INTO PEMediaDetails (PE_MEDIA_ID, MEDIA_STATUS, CUSTOMER_ID) VALUES (1, 2, 1), (2, 2, 1)",
				"INSERT INTO OSDResource (OSD_RESOURCE_ID, CUSTOMER_ID) VALUES (1, 1), (2, 1)");
		AgentStandIn.INSTANCE.handed().clear();
		MulticastServerStandIn.INSTANCE.handed().clear();
	}

	/**
	 * mediaId is fixed at 1 and template goes as a string while broadcastType is a bare number;
	 * targets must be a whole JSON member, as macs builds, since it follows a comma.
	 */
	private static String task(String name, String template, int broadcastType, String targets) {
		return "{\"taskName\":\"" + name + "\",\"templateID\":\"" + template + "\",\"mediaId\":\"1\",\"broadcastType\":" + broadcastType + "," + targets + "}";
	}

	/**
	 * Example: macs("A", "B") gives "targets":[{"macAddress":"A"},{"macAddress":"B"}]; with no
	 * arguments it gives "targets":[], a task without MAC targets.
	 */
	private static String macs(String... macs) {
		StringBuilder targets = new StringBuilder("\"targets\":[");
		for (int i = 0; i < macs.length; i++) {
			targets.append(i == 0 ? "" : ",").append("{\"macAddress\":\"").append(macs[i]).append("\"}");
		}
		return targets.append("]").toString();
	}

	private static long create(String taskType, String body) throws Exception {
		HttpResponse<String> created = call("POST", TASKS + "?taskType=" + taskType, DETAILS, body);
		assertEquals(true, json(created).getBoolean("deploymentTaskCreatedStatus"), created.body());
		return json(created).getLong("taskID");
	}

	private static JSONObject get(String path) throws Exception {
		return ok(call("GET", TASKS + path, null, null));
	}

	private static HttpResponse<String> put(String path, String contentType, String body) throws Exception {
		return call("PUT", TASKS + path, contentType, body);
	}

	@Test
	void createdTaskIsReportedAndReadBack() throws Exception {
		assertEquals(false, get("/status").getBoolean("isDeploymentTaskCreated"));
		assertEquals("DeploymentTask-1", get("/defaultName").getString("defaultDeploymentTaskName"));
		// The default prefix follows taskType: none gives DeploymentTask, 5 gives LiveTask.
		assertEquals("LiveTask-1", get("/defaultName?taskType=5").getString("defaultDeploymentTaskName"));
		// This endpoint answers a bare JSON array, so it is parsed directly rather than through
		// json.
		JSONArray types = new JSONArray(call("GET", TASKS + "/broadcastTypes", null, null).body());
		assertEquals("Unicast", types.getJSONObject(0).getString("broadcastTypeLabel"));
		assertEquals(2, types.getJSONObject(1).getInt("broadcastType"));

		// A name padded with spaces and a dashed lower-case address, to check trimming and
		// normalisation on read back.
		long taskID = create("2", task(" Lab ", "1", 2, macs("aa-bb-cc-dd-ee-01", "AA:BB:CC:DD:EE:02")));
		assertEquals(true, get("/status?taskType=2").getBoolean("isDeploymentTaskCreated"));
		assertEquals(false, get("/status?taskType=5").getBoolean("isDeploymentTaskCreated"));
		// Name availability ignores case, so LAB clashes with Lab.
		assertEquals(false, get("/checkName?taskName=LAB").getBoolean("isDeploymentTaskNameAvailable"));
		assertEquals(true, get("/checkName?taskName=Other").getBoolean("isDeploymentTaskNameAvailable"));
		JSONObject details = get("/" + taskID);
		assertEquals("Lab", details.getString("taskName"));
		assertEquals(1, details.getInt("templateID"));
		assertEquals(1, details.getInt("mediaId"));
		assertEquals(2, details.getInt("broadcastType"));
		// No remoteOfficeId was sent, so 0 is stored.
		assertEquals(0, details.getInt("remoteOfficeId"));
		// No authCode was sent, so a six-digit one is generated.
		assertTrue(details.getString("authCode").matches("\\d{6}"));
		assertEquals("AA:BB:CC:DD:EE:01", details.getJSONArray("targets").getJSONObject(0).getString("macAddress"));
		assertEquals(2, details.getJSONArray("targets").length());
		JSONObject status = get("/" + taskID + "/status");
		assertEquals(0, status.getInt("deploymentTaskStatus"));
		// A target not yet deployed has a null deploymentStatus.
		assertTrue(status.getJSONArray("targets").getJSONObject(1).isNull("deploymentStatus"));
		// Creating the task already registered a machine for EE:02, with LIVE_STATUS 3, before any
		// start.
		assertEquals(3, value("SELECT LIVE_STATUS FROM DeployedMachines m JOIN DeployedMACAddresses a ON a.MACHINE_ID = m.MACHINE_ID WHERE MAC_ADDRESS = 'AA:BB:CC:DD:EE:02'"));
		assertEquals("Lab", value("SELECT REMARKS_ARGS FROM EventLog WHERE REMARKS_KEY = 'osd.task.CREATE_TASK_EVENT'"));

		// lab differs from Lab only in case, so it is refused as a duplicate.
		error(call("POST", TASKS + "?taskType=2", DETAILS, task("lab", "1", 1, macs())), "OSDTASK0002");
		error(call("POST", TASKS + "?taskType=2", DETAILS, "{\"taskName\":\"New\",\"templateID\":\"1\",\"broadcastType\":1}"), "GENERIC0003");
	}

	@Test
	void creationRulesRefuseUnknownValuesAndOtherCustomersObjects() throws Exception {
		// taskType 3 and a missing taskType are refused with different codes; broadcastType 3 and
		// a five-octet MAC have their own codes.
		error(call("POST", TASKS + "?taskType=3", DETAILS, task("A", "1", 1, macs())), "OSDTASK0003");
		error(call("POST", TASKS, DETAILS, task("A", "1", 1, macs())), "GENERIC0003");
		error(call("POST", TASKS + "?taskType=2", DETAILS, task("A", "1", 3, macs())), "OSDTASK0004");
		error(call("POST", TASKS + "?taskType=2", DETAILS, task("A", "1", 1, macs("AA:BB:CC:DD:EE"))), "OSDTASK0005");
		// The filter checks the template's customer; the service checks it is active and the media not deleted.
		error(call("POST", TASKS + "?taskType=2", DETAILS, task("A", "3", 1, macs())), "OSDTEMPLATE0002");
		// Template 2 becomes inactive and media 1 deleted: template 2 then gets the same code as
		// the other customer's template, and active template 1 is refused for its media.
		sql("UPDATE DeploymentTemplate SET STATUS = 2 WHERE TEMPLATE_ID = 2", "UPDATE PEMediaDetails SET MEDIA_STATUS = -3 WHERE PE_MEDIA_ID = 1");
		error(call("POST", TASKS + "?taskType=2", DETAILS, task("A", "2", 1, macs())), "OSDTEMPLATE0002");
		error(call("POST", TASKS + "?taskType=2", DETAILS, task("A", "1", 1, macs())), "OSDMEDIA0010");
		// Media 2 is usable, so the unknown resource 9 is what is refused.
		error(call("POST", TASKS + "?taskType=2", DETAILS, "{\"taskName\":\"A\",\"templateID\":\"1\",\"mediaId\":\"2\",\"broadcastType\":1,\"resourceIDs\":[\"9\"]}"), "OSDRESOURCE0001");
		// The auth code must be digits, so 12ab is refused.
		error(call("POST", TASKS + "?taskType=2", DETAILS, "{\"taskName\":\"A\",\"templateID\":\"1\",\"mediaId\":\"2\",\"broadcastType\":1,\"authCode\":\"12ab\"}"), "OSDTASK0009");
	}

	@Test
	void modifiedTaskIsReadBack() throws Exception {
		long taskID = create("2", task("Lab", "1", 2, macs("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02")));
		long kept = get("/" + taskID).getJSONArray("targets").getJSONObject(1).getLong("targetID");
		String body = "{\"taskName\":\"Lab 2\",\"templateID\":\"2\",\"mediaId\":\"2\",\"broadcastType\":1,\"resourceIDs\":[\"2\"]," + macs("aa:bb:cc:dd:ee:02", "AA:BB:CC:DD:EE:03") + "}";
		// A modify may change the type: taskType=4 in the query is stored, and success comes under
		// the create status key.
		HttpResponse<String> modified = put("/" + taskID + "?taskType=4", DETAILS, body);
		assertEquals(true, json(modified).getBoolean("deploymentTaskCreatedStatus"), modified.body());
		JSONObject details = get("/" + taskID);
		assertEquals("Lab 2", details.getString("taskName"));
		assertEquals(4, details.getInt("taskType"));
		assertEquals(2, details.getInt("templateID"));
		assertEquals(2, details.getInt("mediaId"));
		// Resource IDs sent as strings read back as numbers.
		assertEquals("[2]", details.getJSONArray("resourceIDs").toString());
		JSONArray targets = details.getJSONArray("targets");
		assertEquals(2, targets.length());
		// EE:02, which was target index 1, keeps its targetID and now comes first; EE:01 was
		// dropped and EE:03 added after it.
		assertEquals(kept, targets.getJSONObject(0).getLong("targetID"));
		assertEquals("AA:BB:CC:DD:EE:03", targets.getJSONObject(1).getString("macAddress"));
		// The same machine stays one machine however often it is targeted.
		assertEquals(1L, value("SELECT COUNT(*) FROM DeployedMACAddresses WHERE MAC_ADDRESS = 'AA:BB:CC:DD:EE:02'"));
		long other = create("2", task("Other", "1", 1, macs()));
		// Lab 2 exists, so renaming another task to lab 2 clashes despite the case.
		error(put("/" + other, DETAILS, task("lab 2", "1", 1, macs())), "OSDTASK0002");
	}

	private static HttpResponse<String> importCsv(long taskID, String csv) throws Exception {
		// A multipart body built by hand with boundary B and CRLF line ends; the part must be
		// named taskTargetsCSVFile.
		String body = "--B\r\nContent-Disposition: form-data; name=\"taskTargetsCSVFile\"; filename=\"targets.csv\"\r\nContent-Type: text/csv\r\n\r\n" + csv + "\r\n--B--\r\n";
		return put("/" + taskID + "/targets/import", "multipart/form-data; boundary=B", body);
	}

	@Test
	void targetsAreAddedImportedDeletedListedAndRetried() throws Exception {
		long taskID = create("1", "{\"taskName\":\"Online\",\"templateID\":\"1\",\"mediaId\":\"1\",\"broadcastType\":1,\"resourceIDs\":[\"1\"]}");
		String targetDetails = "application/deploymentTaskTargetDetails.v1+json";
		HttpResponse<String> added = put("/" + taskID + "/targets", targetDetails, "[{\"macAddress\":\"AA:BB:CC:DD:EE:01\"},{\"macAddress\":\"AA:BB:CC:DD:EE:02\"}]");
		assertEquals(true, json(added).getBoolean("deploymentTaskTargetAddedStatus"), added.body());
		// Lower case does not make EE:01 a new target, so it is refused as already present.
		error(put("/" + taskID + "/targets", targetDetails, "[{\"macAddress\":\"aa:bb:cc:dd:ee:01\"}]"), "OSDTASK0006");
		// The first CSV line is a header, not-a-mac is invalid, and the dashed EE:04 line is
		// accepted with its extra column ignored.
		HttpResponse<String> imported = importCsv(taskID, "macAddress\nAA:BB:CC:DD:EE:03\nnot-a-mac\naa-bb-cc-dd-ee-04,PC4\n");
		JSONArray invalid = json(imported).getJSONArray("deploymentTaskTargetImportStatus");
		assertEquals(1, invalid.length(), imported.body());
		// lineNumber counts the header as 1, so not-a-mac is 3.
		assertEquals(3, invalid.getJSONObject(0).getInt("lineNumber"));
		assertEquals("not-a-mac", invalid.getJSONObject(0).getString("macAddress"));
		// A file whose lines are all valid answers 204, and needs no header.
		assertEquals(204, importCsv(taskID, "AA:BB:CC:DD:EE:05").statusCode());
		JSONArray targets = get("/" + taskID).getJSONArray("targets");
		// EE:01 and EE:02 added, then EE:03, EE:04 and EE:05 imported.
		assertEquals(5, targets.length());

		HttpResponse<String> deleted = call("DELETE", TASKS + "/" + taskID + "/targets/" + targets.getJSONObject(0).getLong("targetID"), null, null);
		assertEquals(true, json(deleted).getBoolean("deploymentTaskTargetDeletedStatus"), deleted.body());
		String several = "{\"targetIDs\":[" + targets.getJSONObject(1).getLong("targetID") + "," + targets.getJSONObject(2).getLong("targetID") + "]}";
		assertEquals(true, json(call("DELETE", TASKS + "/" + taskID + "/targets", "application/deploymentTaskTargetIDs.v1+json", several))
				.getBoolean("deploymentTaskTargetsDeletedStatus"));
		assertEquals(2, get("/" + taskID).getJSONArray("targets").length());
		// One single and one bulk delete of two leave two targets; deleting the first again is
		// refused as unknown.
		error(call("DELETE", TASKS + "/" + taskID + "/targets/" + targets.getJSONObject(0).getLong("targetID"), null, null), "OSDTASK0022");

		put("/" + taskID + "/start", null, null);
		// No deployment has failed yet, so the list is empty.
		assertEquals(0, get("/" + taskID + "/targets").getJSONArray("deploymentTaskTargetDetails").length());
		// The resource's machine reports a failed deployment, which gives its licence back.
		sql("UPDATE DeploymentDetails SET DEPLOYMENT_STATUS = 0 WHERE MACHINE_ID = (SELECT MACHINE_ID FROM OSDTaskTargetMachines WHERE OSD_RESOURCE_ID = 1)",
				"UPDATE DeployedMachines SET LIVE_STATUS = 0 WHERE MACHINE_ID = (SELECT MACHINE_ID FROM OSDTaskTargetMachines WHERE OSD_RESOURCE_ID = 1)");
		// After resource 1's deployment is set to status 0, only that target is listed, named by
		// resourceID.
		JSONArray failed = get("/" + taskID + "/targets").getJSONArray("deploymentTaskTargetDetails");
		assertEquals(1, failed.length());
		assertEquals(1, failed.getJSONObject(0).getInt("resourceID"));
		AgentStandIn.INSTANCE.handed().clear();
		HttpResponse<String> retried = put("/" + taskID + "/targets/retry", "application/json", "{\"resourceIDs\":[\"1\"]}");
		assertEquals(true, json(retried).getBoolean("deploymentTaskTargetRetryStatus"), retried.body());
		assertEquals(0, get("/" + taskID + "/targets").getJSONArray("deploymentTaskTargetDetails").length());
		assertEquals(1, value("SELECT LIVE_STATUS FROM DeployedMachines WHERE MACHINE_ID = (SELECT MACHINE_ID FROM OSDTaskTargetMachines WHERE OSD_RESOURCE_ID = 1)"));
		// The retry hands the agent one deploy call for resource 1 and takes the machine's licence
		// again; the list was cleared just before so only this call shows.
		assertEquals("[deploy resource 1 task " + taskID + "]", AgentStandIn.INSTANCE.handed().toString());
		// Nothing is failed any more, so a second retry gets the same code as an unknown target.
		error(put("/" + taskID + "/targets/retry", "application/json", "{\"resourceIDs\":[\"1\"]}"), "OSDTASK0022");
	}

	@Test
	void runningChangesTheStatusAndReachesTheStandIns() throws Exception {
		// Broadcast type 2 with one resource and one MAC target, so both kinds of target and the
		// multicast timer are exercised.
		long taskID = create("2", "{\"taskName\":\"Run\",\"templateID\":\"1\",\"mediaId\":\"1\",\"broadcastType\":2,\"resourceIDs\":[\"1\"]," + macs("AA:BB:CC:DD:EE:01") + "}");
		assertEquals(true, json(put("/" + taskID + "/start", null, null)).getBoolean("deploymentTaskStartedStatus"));
		JSONObject status = get("/" + taskID + "/status");
		assertEquals(1, status.getInt("deploymentTaskStatus"));
		assertEquals(true, status.getBoolean("isMulticastTimerRunning"));
		assertEquals(6, status.getJSONArray("targets").getJSONObject(0).getInt("deploymentStatus"));
		// Two machines hold workstation licences and two deployments exist, one for resource 1 and
		// one for the MAC target.
		assertEquals(2L, value("SELECT COUNT(*) FROM DeployedMachines WHERE LIVE_STATUS = 1 AND MACHINE_TYPE = 2"));
		assertEquals(2L, value("SELECT COUNT(*) FROM DeploymentDetails WHERE DEPLOYMENT_TASK_ID = " + taskID + " AND DEPLOYMENT_STATUS = 6 AND DEPLOYMENT_TYPE = 2"));
		// Only the resource is handed to the agent; the MAC target makes no agent call.
		assertEquals("[deploy resource 1 task " + taskID + "]", AgentStandIn.INSTANCE.handed().toString());
		// No timeLeft was given, so the multicast server receives null.
		assertEquals("start task " + taskID + " media 1, timeLeft null", MulticastServerStandIn.INSTANCE.handed().get(0));
		// A running task refuses a second start, and refuses modify and delete with OSDTASK0010.
		error(put("/" + taskID + "/start", null, null), "OSDTASK0007");
		error(put("/" + taskID, DETAILS, task("Run", "1", 1, macs())), "OSDTASK0010");
		error(call("DELETE", TASKS + "/" + taskID, null, null), "OSDTASK0010");

		// Pausing stores timeLeft 120 and puts the task in status 2; a second pause is refused.
		assertEquals(true, json(put("/" + taskID + "/pause?timeLeft=120", null, null)).getBoolean("deploymentTaskPausedStatus"));
		assertEquals(2, get("/" + taskID + "/status").getInt("deploymentTaskStatus"));
		error(put("/" + taskID + "/pause", null, null), "OSDTASK0007");
		assertEquals(true, json(put("/" + taskID + "/resume", null, null)).getBoolean("deploymentTaskResumedStatus"));
		// Resume without timeLeft keeps the 120 stored by the pause.
		assertEquals(120, get("/" + taskID + "/status").getInt("timeLeft"));
		put("/" + taskID + "/pause", null, null);
		// A timeLeft on resume replaces the stored value, so 60 is reported.
		put("/" + taskID + "/resume?timeLeft=60", null, null);
		status = get("/" + taskID + "/status");
		assertEquals(1, status.getInt("deploymentTaskStatus"));
		assertEquals(60, status.getInt("timeLeft"));

		// Ending the timer succeeds once; the second call is refused because the timer no longer
		// runs.
		assertEquals(true, json(put("/" + taskID + "/endTimer", null, null)).getBoolean("endMultiCastTimer"));
		assertEquals(false, get("/" + taskID + "/status").getBoolean("isMulticastTimerRunning"));
		error(put("/" + taskID + "/endTimer", null, null), "OSDTASK0008");

		// Stop puts the task in status 3 and both deployments in status 5, and gives every licence
		// back.
		assertEquals(true, json(put("/" + taskID + "/stop", null, null)).getBoolean("deploymentTaskStoppedStatus"));
		assertEquals(3, get("/" + taskID + "/status").getInt("deploymentTaskStatus"));
		assertEquals(2L, value("SELECT COUNT(*) FROM DeploymentDetails WHERE DEPLOYMENT_STATUS = 5"));
		assertEquals(0L, value("SELECT COUNT(*) FROM DeployedMachines WHERE LIVE_STATUS = 1"));
		// Takes the first word of each message, checking the order of the seven calls the
		// multicast server received.
		assertEquals("[start, pause, resume, pause, resume, endTimer, stop]", MulticastServerStandIn.INSTANCE.handed().stream().map(each -> each.split(" ")[0]).toList().toString());
		// Index 0 is the deploy call from the start; index 1 is the stop for resource 1.
		assertEquals("stop resource 1 task " + taskID, AgentStandIn.INSTANCE.handed().get(1));
		error(put("/" + taskID + "/stop", null, null), "OSDTASK0007");
	}

	@Test
	void forceStoppingOneOfTwoDeploymentsOfAMachineKeepsItsLicence() throws Exception {
		long first = create("2", task("A", "1", 1, macs("AA:BB:CC:DD:EE:01")));
		long second = create("2", task("B", "1", 1, macs("AA:BB:CC:DD:EE:01")));
		put("/" + first + "/start", null, null);
		put("/" + second + "/start", null, null);
		long deploymentID = get("/" + first + "/status").getJSONArray("targets").getJSONObject(0).getLong("deploymentID");
		assertEquals(true, json(call("PUT", "osdeployer/deployments/" + deploymentID + "/forcestop", null, null)).getBoolean("deploymentStoppedStatus"));
		// Both tasks share one machine, so the query needs no WHERE; the second task's deployment
		// still holds the licence after the first is force-stopped.
		assertEquals(1, value("SELECT LIVE_STATUS FROM DeployedMachines"));
	}

	@Test
	void startedDeploymentsNameTemplateUserAndMachine() throws Exception {
		sql("UPDATE DeploymentTemplate SET TEMPLATE_NAME = 'Win11' WHERE TEMPLATE_ID = 1");
		call("POST", "osdeployer/computersettings", "application/computerSettingsDetails.v1+json", "{\"macAddress\":\"AA:BB:CC:DD:EE:01\",\"computerName\":\"PC-01\"}");
		long taskID = create("2", task("Named", "1", 1, macs("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02")));
		// Started as operator, so operator is recorded as deployedBy and may stop the deployment.
		call("PUT", TASKS + "/" + taskID + "/start", null, null, "X-User", "operator");
		JSONArray targets = get("/" + taskID + "/status").getJSONArray("targets");
		JSONObject named = json(call("GET", "osdeployer/deployments/" + targets.getJSONObject(0).getLong("deploymentID"), null, null, "X-User", "operator"));
		assertEquals("Win11", named.getString("templateName"));
		assertEquals("operator", named.getString("deployedBy"));
		// EE:01 has computer settings, so its machine is named PC-01.
		assertEquals("PC-01", named.getString("machineName"));
		assertEquals(true, named.getBoolean("isStopAllowed"));
		// EE:02 has no settings, so its machine is named after its MAC address.
		assertEquals("AA:BB:CC:DD:EE:02", json(call("GET", "osdeployer/deployments/" + targets.getJSONObject(1).getLong("deploymentID"), null, null)).getString("machineName"));
	}

	@Test
	void startingPastTheLicenceLimitIsRefused() throws Exception {
		// Nine of the free edition's ten workstation licences are held, by machines of any customer.
		sql("INSERT INTO DeployedMachines (MACHINE_ID, MACHINE_TYPE, LIVE_STATUS, CUSTOMER_ID) VALUES (101, 2, 1, 2), (102, 2, 1, 2), (103, 2, 1, 2), (104, 2, 1, 2), (105, 2, 1, 2),"
				+ " (106, 2, 1, 2), (107, 2, 1, 2), (108, 2, 1, 2), (109, 2, 1, 2)");
		long taskID = create("2", task("Two", "1", 1, macs("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02")));
		// Nine held plus two needed is eleven, past the ten workstation licences.
		error(put("/" + taskID + "/start", null, null), "OSDLICENSE0006");
		// A refused start leaves the task unstarted, creates no deployment row and calls no agent.
		assertEquals(0, get("/" + taskID + "/status").getInt("deploymentTaskStatus"));
		assertNull(value("SELECT DEPLOYMENT_ID FROM DeploymentDetails"));
		assertEquals(0, AgentStandIn.INSTANCE.handed().size());
		// A server image needs server licences: the free edition has two.
		long serverTaskID = create("2", task("Servers", "2", 1, macs("AA:BB:CC:DD:EE:03", "AA:BB:CC:DD:EE:04", "AA:BB:CC:DD:EE:05")));
		// Three server targets exceed the two server licences; after one target is deleted the
		// other two fit.
		error(put("/" + serverTaskID + "/start", null, null), "OSDLICENSE0007");
		call("DELETE", TASKS + "/" + serverTaskID + "/targets/" + get("/" + serverTaskID).getJSONArray("targets").getJSONObject(0).getLong("targetID"), null, null);
		assertEquals(true, json(put("/" + serverTaskID + "/start", null, null)).getBoolean("deploymentTaskStartedStatus"));
		// Server machines are held with MACHINE_TYPE 1, workstations with 2.
		assertEquals(2L, value("SELECT COUNT(*) FROM DeployedMachines WHERE LIVE_STATUS = 1 AND MACHINE_TYPE = 1"));
		// A retired machine is not licensed again by a deployment; an empty task has nothing to start.
		sql("INSERT INTO DeployedMachines (MACHINE_ID, MACHINE_TYPE, LIVE_STATUS, CUSTOMER_ID) VALUES (900, 2, 2, 1)",
				"INSERT INTO DeployedMACAddresses (MAC_ADDRESS_ID, MACHINE_ID, MAC_ADDRESS) VALUES (900, 900, 'AA:BB:CC:DD:EE:65')");
		// Machine 900 has LIVE_STATUS 2, so its start is refused with OSDLICENSE0008.
		error(put("/" + create("2", task("Retired", "1", 1, macs("AA:BB:CC:DD:EE:65"))) + "/start", null, null), "OSDLICENSE0008");
		// A task with no targets and no resources refuses to start.
		error(put("/" + create("2", task("Empty", "1", 1, macs())) + "/start", null, null), "OSDTASK0011");
	}

	@Test
	void authCodeMigrationAndDeletion() throws Exception {
		String authCode = get("/authCode").getString("deploymentTaskAuthCode");
		long taskID = create("2", "{\"taskName\":\"Coded\",\"templateID\":\"1\",\"mediaId\":\"1\",\"broadcastType\":1,\"authCode\":\"" + authCode + "\"}");
		assertEquals(authCode, get("/" + taskID + "/authCode").getString("deploymentTaskAuthCode"));
		// A code already held by a task is refused with the same code as a malformed one.
		error(call("POST", TASKS + "?taskType=2", DETAILS, "{\"taskName\":\"Again\",\"templateID\":\"1\",\"mediaId\":\"1\",\"broadcastType\":1,\"authCode\":\"" + authCode + "\"}"), "OSDTASK0009");

		// With retainTask=true a new live task is created and the original is left as it was.
		JSONObject migrated = json(put("/" + taskID + "/migrate?retainTask=true", null, null));
		assertEquals(true, migrated.getBoolean("deploymentTaskMigrationStatus"));
		JSONObject live = get("/" + migrated.getLong("taskID"));
		assertEquals(5, live.getInt("taskType"));
		// The copy gets the default name LiveTask-1, keeps the media and receives its own auth
		// code.
		assertEquals("LiveTask-1", live.getString("taskName"));
		assertEquals(1, live.getInt("mediaId"));
		assertTrue(!live.getString("authCode").equals(authCode));
		assertEquals(2, get("/" + taskID).getInt("taskType"));
		// Without retainTask the task is converted in place, so the same taskID comes back with
		// type 5; migrating it again is refused.
		assertEquals(taskID, json(put("/" + taskID + "/migrate", null, null)).getLong("taskID"));
		assertEquals(5, get("/" + taskID).getInt("taskType"));
		error(put("/" + taskID + "/migrate", null, null), "OSDTASK0007");

		assertEquals(true, json(call("DELETE", TASKS + "/" + taskID, null, null)).getBoolean("deploymentTaskDeletedStatus"));
		// Deletion marks the row with COMMITTED -2 rather than removing it and drops its media
		// links; reading it back is refused.
		assertEquals(-2, value("SELECT COMMITTED FROM OSDDeploymentTaskInfo WHERE DEPLOYMENT_TASK_ID = " + taskID));
		assertEquals(0L, value("SELECT COUNT(*) FROM TaskToPEMediaRel WHERE DEPLOYMENT_TASK_ID = " + taskID));
		error(call("GET", TASKS + "/" + taskID, null, null), "OSDTASK0001");
		long other = create("2", task("Other", "1", 1, macs("AA:BB:CC:DD:EE:01")));
		// Deletes the other task and the migrated copy together; afterwards no task counts as
		// created and no target machine rows remain.
		HttpResponse<String> deleted = call("DELETE", TASKS, "application/deploymentTaskIDs.v1+json", "{\"taskIDs\":[" + other + "," + migrated.getLong("taskID") + "]}");
		assertEquals(true, json(deleted).getBoolean("deploymentTasksDeletedStatus"), deleted.body());
		assertEquals(false, get("/status").getBoolean("isDeploymentTaskCreated"));
		assertEquals(0L, value("SELECT COUNT(*) FROM OSDTaskTargetMachines"));
	}
}
