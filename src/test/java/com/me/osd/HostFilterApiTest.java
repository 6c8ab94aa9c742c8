/*
 * Checks the filters endpoint. For a filter name it answers a displayName and a values array of
 * key/displayName pairs. The tests seed host tables with SQL and compare each filter's values,
 * flattened to a string in the order of the response, so both the content and the order are
 * asserted. Filters with fixed values are only checked for being non-empty and for having a
 * resolved display name. A filter name the server doesn't know still gets a reply.
 */
package com.me.osd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HostFilterApiTest extends ApiTestSupport {

	/**
	 * Turns the values array into "key=displayName;" pairs, for example "1=Base;". Any headers,
	 * such as X-User, are passed straight to the request.
	 */
	private static String values(String filterName, String... headers) throws Exception {
		JSONObject filter = json(call("GET", "filters/" + filterName, null, null, headers));
		StringBuilder values = new StringBuilder();
		for (Object each : filter.getJSONArray("values")) {
			values.append(((JSONObject) each).get("key")).append('=').append(((JSONObject) each).get("displayName")).append(';');
		}
		return values.toString();
	}

	@Test
	void everyFilterAnswersItsValues() throws Exception {
		// The host data holds one office with a distribution server, Dell's Latitude 7400, its vendor and two images.
		sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (2, 'Chennai', 1)",
				"INSERT INTO DeploymentTemplate (TEMPLATE_ID, TEMPLATE_NAME, STATUS, CUSTOMER_ID) VALUES (1, 'Base', 1, 1), (2, 'Gone', 0, 1), (3, 'Other', 1, 2)",
				"INSERT INTO PEMediaDetails (PE_MEDIA_ID, PE_MEDIA_NAME, PE_MEDIA_TYPE, MEDIA_STATUS, CUSTOMER_ID) VALUES (1, 'Boot USB', 2, 2, 1), (2, 'Boot PXE', 1, 2, 1), (3, 'Failed USB', 2, 3, 1)",
				"INSERT INTO ImageDetails (IMAGE_ID, STATUS, CAPTURED_OS, CUSTOMER_ID) VALUES (1, 1, 'Windows 11 Pro', 1)",
				"INSERT INTO OSDDeletedCustomerDetails (CUSTOMER_ID, ORIGINAL_CUSTOMER_ID, CUSTOMER_NAME, DELETED_TIME) VALUES (7, 3, 'Lab (Deleted)', 0)");
		// The inserted Chennai office does not appear in the expected list. The list holds the
		// host's entry and a fixed "Local office" entry with key 0, which comes last.
		assertEquals("6001=Branch Office;0=Local office;", values("remoteOffice"));
		assertEquals("6001=Dell;", values("driverManufacturer"));
		assertEquals("6001=Latitude 7400;", values("driverModel"));
		// Only 'Base' is listed: 'Gone' has STATUS 0 and 'Other' belongs to customer 2.
		assertEquals("1=Base;", values("template"));
		// 'Boot PXE' (type 1) and 'Failed USB' (status 3) are both left out.
		assertEquals("1=Boot USB;", values("sdMedia"));
		// These values use the operating system name as the key too, and the list holds more than
		// the single captured image.
		assertEquals("Windows 11 Pro=Windows 11 Pro;Windows Server 2022=Windows Server 2022;", values("operatingSystem"));
		assertEquals("6001=Dell;", values("driverVendorID"));
		// The deleted customer is keyed by its deleted record's CUSTOMER_ID 7, not by its original
		// ID 3.
		assertEquals("1=Default Customer;7=Lab (Deleted);", values("customerName"));
		assertEquals("1=Default Customer;", values("customerName", "X-User", "operator"), "only administrators see deleted customers");
		assertEquals("1=Manual driver collection;2=Automatic driver collection;", values("driverRepositoryType"));
		// The two driver filters give the same two labels opposite keys: 1 and 2 in one, 0 and 1
		// in the other.
		assertEquals("0=Automatic driver collection;1=Manual driver collection;", values("driverLibraryType"));
		assertEquals("-11=Needs update;-13=In progress;-14=Success;-12=Failed;", values("mediaStatus"));
		assertEquals("0=Deleted customers;1=Active customers;", values("customerStatus"));
		assertEquals("-1=Not started;0=Missed driver;1=Success;4=Failed;", values("deploymentDeviceInstallationStatus"));
		String[] constantFilters = { "driverStatus", "deploymentStatus", "mediaArchitecture", "mediaType", "imageType", "imageStatus", "backupStatus",
				"osdEnabledStatus", "deploymentType", "driverFileStatus", "machineType", "licenseApplied" };
		for (String filterName : constantFilters) {
			JSONObject filter = json(call("GET", "filters/" + filterName, null, null));
			assertFalse(filter.getJSONArray("values").isEmpty(), filterName);
			// A displayName that still starts with "osd." would mean the label was sent without
			// being resolved.
			assertFalse(filter.getString("displayName").startsWith("osd."), filterName);
		}
		JSONObject unknown = json(call("GET", "filters/noSuchFilter", null, null));
		assertEquals("noSuchFilter", unknown.getString("displayName"));
		// An unknown filter is not an error: it echoes its own name with an empty values array.
		assertEquals(new JSONArray().toString(), unknown.getJSONArray("values").toString());
	}

	@Test
	void singleDriverRepositoryRenamesTheCollections() throws Exception {
		// The parameter row changes the labels and keys of driverRepositoryType. The finally block
		// deletes it so later tests see the default names.
		sql("INSERT INTO OSDParameter VALUES ('SINGLE_DRIVER_REPOSITORY', 'true')");
		try {
			assertEquals("1=Secondary driver collection;2=Primary driver collection;", values("driverRepositoryType"));
		} finally {
			sql("DELETE FROM OSDParameter WHERE PARAM_NAME = 'SINGLE_DRIVER_REPOSITORY'");
		}
	}
}
