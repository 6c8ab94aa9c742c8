/*
 * Checks the deployment endpoints: status counts, per-deployment details and permissions, device
 * installation details, stopping, deleting and reading log files. The @BeforeEach step rebuilds a
 * fixed set of machines, deployments and driver installations, and each test reads them back
 * through call and json or checks the tables with value. Stops are also checked on AgentStandIn's
 * handed list, and the log test writes files on disk that the endpoints then read.
 */
package com.me.osd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.stub.AgentStandIn;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeploymentApiTest extends ApiTestSupport {

	@BeforeEach
	void deployments() throws Exception {
		// Deployments 1 to 4 are live rows of customer 1, 5 is flagged removed and 6 belongs to
		// customer 2, so the counts and lookups below must skip the last two. MERGE is used for
		// the tables this step does not clear, so a rerun does not collide on keys.
		sql("DELETE FROM DeploymentDetails", "DELETE FROM DeployedMachines", "DELETE FROM PDDriverInstallation",
				"INSERT INTO DeployedMachines (MACHINE_ID, MACHINE_TYPE, LIVE_STATUS, CUSTOMER_ID) VALUES (1, 2, 1, 1), (2, 2, 1, 1), (3, 2, 1, 1)",
				"MERGE INTO DeployedMACAddresses (MAC_ADDRESS_ID, MACHINE_ID, MAC_ADDRESS) VALUES (1, 1, 'AA:BB:CC:DD:EE:01')",
				"MERGE INTO DeploymentTemplate (TEMPLATE_ID, STATUS, CUSTOMER_ID, TEMPLATE_NAME) VALUES (1, 1, 1, 'Win11')",
				"INSERT INTO DeploymentDetails (DEPLOYMENT_ID, MACHINE_ID, DEPLOYMENT_STATUS, IS_REMOVED, CUSTOMER_ID, MACHINE_NAME, TEMPLATE_ID, DEPLOYED_BY) VALUES "
						+ "(1, 1, 2, 0, 1, 'PC-1', 1, 'operator'), (2, 2, 0, 0, 1, 'PC-2', 1, 'admin'), (3, 1, 1, 0, 1, 'PC-1', 1, 'admin'), "
						+ "(4, 3, 6, 0, 1, 'PC-3', 1, 'admin'), (5, 2, 1, 1, 1, 'PC-2', 1, 'admin'), (6, 9, 2, 0, 2, 'PC-9', 1, 'admin')",
				"INSERT INTO PDDriverInstallation (DRIVER_INSTALLATION_ID, DEPLOYMENT_ID, DRIVER_ID, STATUS, REMARKS) VALUES (1, 1, 1, 1, 'Installed'), (2, 1, 1, 0, NULL), (3, 1, NULL, -1, NULL)",
				"MERGE INTO DeploymentDriverDetails (DRIVER_ID, DRIVER_NAME, DESCRIPTION, DEVICE_CLASS, MANUFACTURER_ID) VALUES (1, 'Intel NIC', 'Ethernet adapter', 'Net', 1)",
				"MERGE INTO Manufacturer (MANUFACTURER_ID, MANUFACTURER_NAME) VALUES (1, 'Intel')",
				"MERGE INTO DeviceInstancePath (DRIVER_INSTALLATION_ID, DEVICE_INSTANCE_PATH) VALUES (1, 'PCI\\VEN_8086')");
	}

	@Test
	void statusSummaryAndDetailsInTheUsersView() throws Exception {
		JSONObject status = json(call("GET", "osdeployer/deployments/status", null, null));
		assertEquals(true, status.getBoolean("isDeployed"));
		assertEquals(4, status.getInt("totalDeployments"));
		assertEquals(1, status.getInt("failedDeployments"));
		assertEquals(1, status.getInt("completedDeployments"));
		// The four statuses 2, 0, 1 and 6 give one failed, one completed and two in progress;
		// deployments 1 and 4, with 2 and 6, are the ones stopped below as running.
		assertEquals(2, status.getInt("inProgressDeployments"));

		// Deployment 1 was deployed by operator, so that user may stop it.
		JSONObject details = json(call("GET", "osdeployer/deployments/1", null, null, "X-User", "operator"));
		assertEquals("PC-1", details.getString("machineName"));
		assertEquals("AA:BB:CC:DD:EE:01", details.getString("macAddress"));
		assertEquals("Win11", details.getString("templateName"));
		assertEquals(true, details.getBoolean("isStopAllowed"));
		// The operator did not start deployment 3; an administrator may act on any deployment.
		assertEquals(false, json(call("GET", "osdeployer/deployments/3", null, null, "X-User", "operator")).getBoolean("isDeleteAllowed"));
		assertEquals(true, json(call("GET", "osdeployer/deployments/3", null, null)).getBoolean("isDeleteAllowed"));

		// Deployment 1's three driver rows have statuses 1, 0 and -1, one per count, giving one
		// installed, one missed and one pending device.
		JSONObject statusDetails = json(call("GET", "osdeployer/deployments/1/status", null, null));
		assertEquals(2, statusDetails.getInt("deploymentStatus"));
		assertEquals(1, statusDetails.getInt("installedDevices"));
		assertEquals(1, statusDetails.getInt("missedDevices"));
		assertEquals(1, statusDetails.getInt("pendingDevices"));
		// Deployment 6 exists but is customer 2's, so customer 1 gets not-found.
		error(call("GET", "osdeployer/deployments/6", null, null), "OSDDEPLOYMENT0002");
	}

	@Test
	void deviceDetailsOfADriverInstallation() throws Exception {
		// The path ID is a driver installation ID; the reply joins its driver, the manufacturer
		// and the stored device instance path.
		JSONObject device = json(call("GET", "osdeployer/deployments/devices/1", null, null));
		assertEquals("Intel NIC", device.getString("deviceName"));
		assertEquals("Intel", device.getString("manufacturerName"));
		assertEquals("PCI\\VEN_8086", device.getString("deviceInstancePath"));
		assertEquals(1, device.getInt("deploymentDeviceInstallationStatus"));
		error(call("GET", "osdeployer/deployments/devices/99", null, null), "OSDDEPLOYMENT0001");
	}

	@Test
	void devicesOfAnotherCustomersOrARemovedDeploymentAreRefused() throws Exception {
		// Installation 4 hangs off customer 2's deployment and 5 off a removed one; both are
		// answered like an unknown ID.
		sql("INSERT INTO PDDriverInstallation (DRIVER_INSTALLATION_ID, DEPLOYMENT_ID, DRIVER_ID, STATUS) VALUES (4, 6, 1, 1), (5, 5, 1, 1)");
		error(call("GET", "osdeployer/deployments/devices/4", null, null), "OSDDEPLOYMENT0001");
		error(call("GET", "osdeployer/deployments/devices/5", null, null), "OSDDEPLOYMENT0001");
	}

	@Test
	void stopThenForceStopARunningDeployment() throws Exception {
		assertEquals(true, json(call("PUT", "osdeployer/deployments/4/stop", null, null)).getBoolean("deploymentStoppedStatus"));
		// The agent receives machine ID 3, then deployment ID 4.
		assertTrue(AgentStandIn.INSTANCE.handed().contains("STOP_DEPLOYMENT 3 4"));
		JSONObject stop = json(call("GET", "osdeployer/deployments/4/stop", null, null));
		assertEquals(true, stop.getBoolean("isDeploymentStopping"));
		assertEquals(false, stop.getBoolean("isDeploymentStopped"));
		// A plain stop only asks the agent, so the deployment is stopping, not stopped, and
		// machine 3 keeps its licence.
		assertEquals(1, value("SELECT LIVE_STATUS FROM DeployedMachines WHERE MACHINE_ID = 3"));

		assertEquals(true, json(call("PUT", "osdeployer/deployments/4/forcestop", null, null)).getBoolean("deploymentStoppedStatus"));
		assertEquals(true, json(call("GET", "osdeployer/deployments/4/stop", null, null)).getBoolean("isDeploymentStopped"));
		// No X-User header was sent, so the requester is recorded as admin.
		assertEquals("admin", value("SELECT STOP_REQUESTED_BY FROM DeploymentDetails WHERE DEPLOYMENT_ID = 4"));
		// Machine 3 has no other deployment holding its licence: the stopped one gives it back.
		assertEquals(0, value("SELECT LIVE_STATUS FROM DeployedMachines WHERE MACHINE_ID = 3"));
		// Machine 1's completed deployment keeps its licence when its running one is stopped.
		call("PUT", "osdeployer/deployments/1/forcestop", null, null);
		assertEquals(1, value("SELECT LIVE_STATUS FROM DeployedMachines WHERE MACHINE_ID = 1"));

		// Once force-stopped, deployment 4 refuses another stop, and completed deployment 3
		// refuses a force stop.
		error(call("PUT", "osdeployer/deployments/4/stop", null, null), "OSDDEPLOYMENT0003");
		error(call("PUT", "osdeployer/deployments/3/forcestop", null, null), "OSDDEPLOYMENT0003");
	}

	@Test
	void deleteOneAndSeveralButNoRunningOne() throws Exception {
		assertEquals(true, json(call("DELETE", "osdeployer/deployments/2", null, null)).getBoolean("deploymentDeleteStatus"));
		// Machine 2's failed deployment gave its licence back; its removed completed one still holds it.
		assertEquals(1, value("SELECT LIVE_STATUS FROM DeployedMachines WHERE MACHINE_ID = 2"));
		// Dropping deployment 5 and reinstating 2 leaves machine 2 with only its failed
		// deployment, so deleting it again frees the licence.
		sql("DELETE FROM DeploymentDetails WHERE DEPLOYMENT_ID = 5", "UPDATE DeploymentDetails SET IS_REMOVED = 0 WHERE DEPLOYMENT_ID = 2");
		call("DELETE", "osdeployer/deployments/2", null, null);
		assertEquals(0, value("SELECT LIVE_STATUS FROM DeployedMachines WHERE MACHINE_ID = 2"));

		String ids = "application/deploymentIDs.v1+json";
		// Deployment 1 is still running, so the bulk request is refused; IDs travel as JSON
		// strings.
		error(call("DELETE", "osdeployer/deployments", ids, "{\"deploymentIDs\":[\"1\",\"3\"]}"), "OSDDEPLOYMENT0004");
		sql("UPDATE DeploymentDetails SET DEPLOYMENT_STATUS = 13 WHERE DEPLOYMENT_ID = 4");
		assertEquals(true, json(call("DELETE", "osdeployer/deployments", ids, "{\"deploymentIDs\":[\"3\",\"4\"]}")).getBoolean("deploymentDeleteStatus"));
		// Deployments 2, 3 and 4 stay in the table, flagged removed.
		assertEquals(3L, value("SELECT COUNT(*) FROM DeploymentDetails WHERE IS_REMOVED = 1 AND DEPLOYMENT_ID IN (2, 3, 4)"));
		assertEquals(1, json(call("GET", "osdeployer/deployments/status", null, null)).getInt("totalDeployments"));
		error(call("GET", "osdeployer/deployments/3", null, null), "OSDDEPLOYMENT0002");
	}

	@Test
	void logSummaryAndLogFilesByNumber() throws Exception {
		// The folder is relative to the working directory and named after deployment 1; files are
		// numbered deployment<N>.log and postDeployment<N>.log.
		File logs = new File("OSDeployer/deploymentLogs/1");
		logs.mkdirs();
		Files.writeString(new File(logs, "deployment1.log").toPath(), "applying image");
		Files.writeString(new File(logs, "deployment2.log").toPath(), "image applied");
		Files.writeString(new File(logs, "postDeployment1.log").toPath(), "joined domain");
		JSONObject info = json(call("GET", "osdeployer/deployments/1/logs", null, null));
		// The reply lists file numbers, not names.
		assertEquals("[1,2]", info.getJSONArray("deploymentLogFiles").toString());
		assertEquals("[1]", info.getJSONArray("postDeploymentLogFiles").toString());
		assertEquals(false, json(call("GET", "osdeployer/deployments/3/logs", null, null)).getBoolean("isDeploymentLogAvailable"));
		assertEquals("image applied", json(call("GET", "osdeployer/deployments/1/deploymentLogs?logFile=2", null, null)).getString("deploymentLogContent"));
		assertEquals("joined domain", json(call("GET", "osdeployer/deployments/1/postDeploymentLogs?logFile=1", null, null)).getString("postDeploymentLogContent"));
		// No postDeployment2.log exists; leaving out logFile is refused with the same code.
		error(call("GET", "osdeployer/deployments/1/postDeploymentLogs?logFile=2", null, null), "OSDDEPLOYMENT0005");
		error(call("GET", "osdeployer/deployments/1/deploymentLogs", null, null), "OSDDEPLOYMENT0005");
	}
}
