/*
 * Checks the deployment user endpoints under osdeployer/deploymentusers: adding users with an
 * encoded password, listing them without any password field, the allowed groups, and deletion with
 * its event log entry. It also checks that a change request carrying no customer is refused.
 * user() builds the add request that most tests post.
 */
package com.me.osd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DeploymentUsersApiTest extends ApiTestSupport {

	private static final String DETAILS = "application/deploymentUserDetails.v1+json";

	private static String user(String name, String group) {
		// The password is sent as Base64 of its UTF-16LE bytes, and the test expects the decoded
		// text Pa$$word1 to be stored.
		String password = Base64.getEncoder().encodeToString("Pa$$word1".getBytes(StandardCharsets.UTF_16LE));
		return new JSONObject().put("userName", name).put("password", password).put("groupName", group).put("isPasswordComplexityEnabled", true).toString();
	}

	@Test
	void addedUsersAreListedWithTheirGroupAndNoPassword() throws Exception {
		HttpResponse<String> added = call("POST", "osdeployer/deploymentusers", DETAILS, user("setup", "Administrators"));
		assertTrue(json(added).getBoolean("addDeploymentUserStatus"), added.body());
		assertTrue(json(call("POST", "osdeployer/deploymentusers", DETAILS, user("clerk", "Users"))).getBoolean("addDeploymentUserStatus"));
		assertEquals("Pa$$word1", value("SELECT PASSWORD FROM DeploymentUsers WHERE USER_NAME = 'setup'"));
		JSONArray users = new JSONArray(call("GET", "osdeployer/deploymentusers", null, null).body());
		assertEquals(2, users.length());
		// clerk comes back first and setup second.
		assertEquals("clerk", users.getJSONObject(0).getString("userName"));
		assertEquals("Administrators", users.getJSONObject(1).getString("groupName"));
		assertTrue(users.getJSONObject(1).getBoolean("isPasswordComplexityEnabled"));
		// No key ending in assword" appears anywhere in the list, so no password field is
		// returned.
		assertFalse(users.toString().contains("assword\""));

		// SETUP clashes with setup regardless of case. Guests is not one of the allowed groups. A
		// body without a password is a generic input error.
		error(call("POST", "osdeployer/deploymentusers", DETAILS, user("SETUP", "Administrators")), "OSDUSER0001");
		error(call("POST", "osdeployer/deploymentusers", DETAILS, user("guest", "Guests")), "OSDUSER0002");
		error(call("POST", "osdeployer/deploymentusers", DETAILS, "{\"userName\":\"nopass\",\"groupName\":\"Users\"}"), "GENERIC0003");
	}

	@Test
	void allowedGroupsAreTheLocalGroups() throws Exception {
		assertEquals("[{\"groupName\":\"Administrators\"},{\"groupName\":\"Users\"}]", call("GET", "osdeployer/deploymentusers/allowedGroups", null, null).body());
	}

	@Test
	void deletedUserLeavesTheList() throws Exception {
		long id = json(call("POST", "osdeployer/deploymentusers", DETAILS, user("temp", "Users"))).getLong("userID");
		assertTrue(json(call("DELETE", "osdeployer/deploymentusers/" + id, null, null)).getBoolean("deploymentUserDeletedStatus"));
		assertFalse(call("GET", "osdeployer/deploymentusers", null, null).body().contains("\"temp\""));
		// Deleting logs event 10121 with the user name as its argument; a second delete of the
		// same ID is refused.
		assertEquals("temp", value("SELECT REMARKS_ARGS FROM EventLog WHERE EVENT_ID = 10121"));
		error(call("DELETE", "osdeployer/deploymentusers/" + id, null, null), "OSDUSER0015");
	}

	@Test
	void changesWithoutACustomerAreRefusedByTheFilter() throws Exception {
		// The applications add path is neither customer-segmented nor excluded from needing a customer.
		error(call("POST", "osdeployer/applications", "application/applicationsDetails.v1+json", "{}", "X-Customer", null), "USER0002");
	}
}
