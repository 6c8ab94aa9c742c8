/*
 * Drives the resources API through ApiTestSupport's helpers. Before each test, clean empties the
 * resource, request, partition, image and backup tables and leaves one share repository, id 1, for
 * customer 1. add posts one WORKGROUP computer and returns its id, and names returns the computer
 * names of a listing query. The tests play the agent's part by updating OSDResourceRequest and
 * OSDResourcePartition rows with sql, then read what the status endpoints report for a given
 * initiatedTime.
 */
package com.me.osd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.stub.AgentStandIn;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ResourceApiTest extends ApiTestSupport {

	private static final String RESOURCES = "osdeployer/resources";
	private static final String DETAILS = "application/resourceDetails.v1+json";
	private static final String COMPONENT = "application/componentInstallationResourceDetails.v1+json";
	private static final String SHRINK = "application/shrinkPartitionDetails.v1+json";
	private static final String IMAGE = "application/imageResourceDetails.v1+json";

	@BeforeEach
	void clean() throws Exception {
		sql("DELETE FROM OSDResource", "DELETE FROM OSDResourceTypeRel", "DELETE FROM OSDResourceRequest", "DELETE FROM OSDResourcePartition",
				"DELETE FROM ImageDetails", "DELETE FROM USMTBackupDetails", "DELETE FROM ShareRepository",
				"INSERT INTO ShareRepository (SHARE_REPOSITORY_ID, STORAGE_TYPE, STATUS, CUSTOMER_ID) VALUES (1, 0, 1, 1)");
	}

	/**
	 * add asserts resourceAddedStatus and returns resourceID. Adding a computer that already
	 * exists under another type returns its existing id.
	 */
	private static long add(String computerName, int resourceType) throws Exception {
		String body = "{\"computerName\":\"" + computerName + "\",\"domainName\":\"WORKGROUP\",\"resourceType\":" + resourceType + "}";
		JSONObject added = ok(call("POST", RESOURCES, DETAILS, body));
		assertTrue(added.getBoolean("resourceAddedStatus"));
		return added.getLong("resourceID");
	}

	/**
	 * Names are joined with one space and trimmed, so two entries PC1 and PC2 give "PC1 PC2" and
	 * an empty array gives "".
	 */
	private static String names(String query) throws Exception {
		JSONArray resources = new JSONArray(call("GET", RESOURCES + query, null, null).body());
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < resources.length(); i++) {
			names.append(resources.getJSONObject(i).getString("computerName")).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	void addListDetailsUpdateAndRemoveResources() throws Exception {
		long pc1 = add("PC1", 1);
		// An unknown domain is refused with OSDCOMMON0002; resourceType may be left out of the
		// body.
		error(call("POST", RESOURCES, DETAILS, "{\"computerName\":\"PC5\",\"domainName\":\"NOWHERE\"}"), "OSDCOMMON0002");
		// In the batch, pc1 matches the existing PC1 despite the case and is refused with
		// OSDRESOURCE0002, while PC2 and PC3 are added. The overall status is therefore false,
		// with two ids, and PC2, sent without a type, lands in type 1.
		JSONObject batch = ok(call("PUT", RESOURCES, "application/resourcesDetails.v1+json", "{\"resources\":[{\"computerName\":\"PC2\",\"domainName\":\"workgroup\"},"
				+ "{\"computerName\":\"pc1\",\"domainName\":\"WORKGROUP\"},{\"computerName\":\"PC3\",\"domainName\":\"WORKGROUP\",\"resourceType\":2}]}"));
		assertFalse(batch.getBoolean("resourcesAddedStatus"));
		assertEquals(2, batch.getJSONArray("resourceIDs").length());
		assertEquals("OSDRESOURCE0002", batch.getJSONArray("invalidResources").getJSONObject(0).getString("errorCode"));
		// The same computer in a second list keeps its id.
		assertEquals(pc1, add("PC1", 2));
		assertEquals("PC1 PC2", names("?resourceType=1"));
		assertEquals("PC1 PC3", names("?resourceType=2"));
		assertEquals("", names("?isComponentInstalled=true"));
		assertEquals("PC1", names("?resourceIDs=" + pc1));
		// An unknown resource type in the filter is refused with OSDCOMMON0036.
		error(call("GET", RESOURCES + "?resourceType=9", null, null), "OSDCOMMON0036");

		// computerName must match the id's computer, compared without case, so pc1 is accepted and
		// PC2 fails with OSDRESOURCE0001.
		JSONObject details = ok(call("GET", RESOURCES + "/" + pc1 + "?computerName=pc1", null, null));
		assertEquals("[1,2]", details.getJSONArray("resourceTypes").toString());
		assertEquals(0, details.getJSONArray("diskInfo").length());
		error(call("GET", RESOURCES + "/" + pc1 + "?computerName=PC2", null, null), "OSDRESOURCE0001");

		assertTrue(ok(call("PUT", RESOURCES + "/" + pc1, DETAILS, "{\"computerName\":\"PC9\"}")).getBoolean("resourceUpdatedStatus"));
		// A rename to a name another resource already holds is refused as a duplicate.
		error(call("PUT", RESOURCES + "/" + pc1, DETAILS, "{\"computerName\":\"PC2\"}"), "OSDRESOURCE0002");

		// Removing with resourceType=2 drops only that type, so the renamed PC9 stays in type 1.
		assertTrue(ok(call("DELETE", RESOURCES + "/" + pc1 + "?resourceType=2", null, null)).getBoolean("resourceRemovedStatus"));
		assertEquals("PC3", names("?resourceType=2"));
		assertEquals("PC2 PC9", names("?resourceType=1"));
		// The first two entries of the unfiltered listing are removed in one bulk call, leaving
		// one of the three resources.
		JSONArray ids = new JSONArray(call("GET", RESOURCES, null, null).body());
		String body = "{\"resourceIDs\":[" + ids.getJSONObject(0).getLong("resourceID") + "," + ids.getJSONObject(1).getLong("resourceID") + "]}";
		ok(call("DELETE", RESOURCES, "application/removeResourceDetails.v1+json", body));
		assertEquals(1L, value("SELECT COUNT(*) FROM OSDResource"));
	}

	@Test
	void importNamesTheInvalidRowAndAnswersNoContentWhenAllAreAdded() throws Exception {
		String boundary = "resourceBoundary";
		// The multipart body is written by hand; the part name addResourceCSVFile is the field the
		// import reads.
		String part = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"addResourceCSVFile\"; filename=\"resources.csv\"\r\n\r\n";
		HttpResponse<String> imported = call("POST", RESOURCES + "/import?resourceType=2", "multipart/form-data; boundary=" + boundary,
				part + "Computer Name,Domain\nPC1,WORKGROUP\nPC2,WORKGROUP\nPC3,NOWHERE\n\r\n--" + boundary + "--\r\n");
		JSONArray invalid = ok(imported).getJSONArray("invalidResources");
		assertEquals(1, invalid.length());
		// Row numbers count the header line, so PC3, the third data line, is reported as row 4.
		assertEquals(4, invalid.getJSONObject(0).getInt("rowNumber"));
		assertEquals("OSDCOMMON0002", invalid.getJSONObject(0).getString("errorCode"));
		assertEquals("PC1 PC2", names("?resourceType=2"));

		// When every row is valid the import answers 204 with no body. Without resourceType the
		// rows land in type 1.
		imported = call("POST", RESOURCES + "/import", "multipart/form-data; boundary=" + boundary, part + "Computer Name,Domain\nPC4,WORKGROUP\r\n--" + boundary + "--\r\n");
		assertEquals(204, imported.statusCode(), imported.body());
		assertEquals("PC4", names("?resourceType=1"));
	}

	@Test
	void componentRequestsAnswerWhatTheTablesHoldForTheirTime() throws Exception {
		long id = add("PC1", 1);
		String path = RESOURCES + "/" + id;
		// An empty copy body answers status 2 and sends a copy request for WORKGROUP\PC1 to the
		// agent, and the GET returns the same initiatedTime.
		JSONObject copied = ok(call("PUT", path + "/copy", COMPONENT, "{}"));
		assertEquals(2, copied.getInt("componentCopiedStatus"));
		assertTrue(AgentStandIn.INSTANCE.handed().get(AgentStandIn.INSTANCE.handed().size() - 1).startsWith("copy WORKGROUP\\PC1"));
		assertEquals(copied.getLong("initiatedTime"), ok(call("GET", path + "/copy", null, null)).getLong("initiatedTime"));
		// Asking with isCopyRequestSentToDCAgent=true finds nothing (-1) until a copy is sent with
		// that flag set.
		assertEquals(-1, ok(call("GET", path + "/copy?isCopyRequestSentToDCAgent=true", null, null)).getInt("componentCopiedStatus"));
		ok(call("PUT", path + "/copy", COMPONENT, "{\"isCopyRequestSentToDCAgent\":true}"));
		assertEquals(2, ok(call("GET", path + "/copy?isCopyRequestSentToDCAgent=true", null, null)).getInt("componentCopiedStatus"));
		long validated = ok(call("PUT", path + "/validate", COMPONENT, "{}")).getLong("initiatedTime");
		assertEquals(2, ok(call("GET", path + "/validate?initiatedTime=" + validated, null, null)).getInt("componentValidationStatus"));

		long installed = ok(call("PUT", path + "/install", COMPONENT, "{}")).getLong("initiatedTime");
		// A second install while the first is still open is refused with OSDRESOURCE0003.
		error(call("PUT", path + "/install", COMPONENT, "{}"), "OSDRESOURCE0003");
		// The agent's answer.
		sql("UPDATE OSDResourceRequest SET STATUS = 1, REMARKS = 'Installed' WHERE REQUEST_TYPE = 'install'");
		JSONObject status = ok(call("GET", path + "/install?initiatedTime=" + installed, null, null));
		assertEquals(1, status.getInt("componentInstallationStatus"));
		assertEquals("Installed", status.getString("remarks"));
		// A time that matches no request, here the install time plus one, reports -1.
		assertEquals(-1, ok(call("GET", path + "/install?initiatedTime=" + (installed + 1), null, null)).getInt("componentInstallationStatus"));
		// The event remarks join the request type and DOMAIN\computer with @@@.
		assertEquals(1L, value("SELECT COUNT(*) FROM EventLog WHERE REMARKS_ARGS = 'install@@@WORKGROUP\\PC1'"));

		ok(call("PUT", path + "/uninstall", COMPONENT, "{}"));
		status = ok(call("GET", path + "/status", null, null));
		assertEquals("uninstall", status.getString("resourceState"));
		assertEquals(2, status.getInt("resourceStatus"));
		// A timeout for the current state, uninstall, moves that request to 3, after which a new
		// uninstall is accepted again at 2. A timeout for a state the resource is not in fails
		// with OSDRESOURCE0006.
		assertTrue(ok(call("PUT", path + "/timeout?resourceState=uninstall", null, null)).getBoolean("resourceTimeout"));
		assertEquals(3, ok(call("GET", path + "/uninstall", null, null)).getInt("componentUninstallationStatus"));
		assertEquals(2, ok(call("PUT", path + "/uninstall", COMPONENT, "{}")).getInt("componentUninstallationStatus"));
		error(call("PUT", path + "/timeout?resourceState=reboot", null, null), "OSDRESOURCE0006");

		// Answers come in request order. pc1 is matched to the added PC1 despite the case, while
		// PC2 was never added in this test.
		JSONArray statuses = new JSONArray(call("POST", RESOURCES + "/status", "application/resourcesDetails.v1+json",
				"{\"resources\":[{\"computerName\":\"pc1\",\"domainName\":\"WORKGROUP\"},{\"computerName\":\"PC2\",\"domainName\":\"WORKGROUP\"}]}").body());
		assertEquals(id, statuses.getJSONObject(0).getLong("resourceID"));
		assertTrue(statuses.getJSONObject(0).getBoolean("isResourceAdded"));
		assertFalse(statuses.getJSONObject(1).getBoolean("isResourceAdded"));
	}

	@Test
	void diskInformationAndShrinkRequests() throws Exception {
		long id = add("PC1", 1);
		String path = RESOURCES + "/" + id;
		long asked = ok(call("PUT", path + "/diskInfo", null, null)).getLong("initiatedTime");
		// Until the agent answers, the diskInfo key is absent from the reply.
		assertFalse(ok(call("GET", path + "/diskInfo?initiatedTime=" + asked, null, null)).has("diskInfo"));
		// The agent's answer: its partitions, and the request done.
		sql("INSERT INTO OSDResourcePartition (PARTITION_ID, OSD_RESOURCE_ID, DISK_NUMBER, PARTITION_NUMBER, PARTITION_LETTER, PARTITION_TYPE, TOTAL_SPACE, USED_SPACE)"
				+ " VALUES (10, " + id + ", 0, 1, 'C:', 1, 1000, 400)", "UPDATE OSDResourceRequest SET STATUS = 1");
		JSONObject diskInfo = ok(call("GET", path + "/diskInfo?initiatedTime=" + asked, null, null));
		assertEquals(1, diskInfo.getInt("diskInfoStatus"));
		// The inserted C: partition is reported as the OS partition.
		assertTrue(diskInfo.getJSONArray("diskInfo").getJSONObject(0).getBoolean("isOSPartition"));

		// Partition 11 does not exist for this resource.
		error(call("PUT", path + "/shrinkAvailability", SHRINK, "{\"partitionID\":11}"), "OSDRESOURCE0005");
		assertEquals(2, ok(call("PUT", path + "/shrinkAvailability", SHRINK, "{\"partitionID\":10}")).getInt("shrinkAvailabilityStatus"));
		assertEquals(1000, ok(call("GET", path + "/shrinkAvailability", null, null)).getInt("totalSpace"));

		// 300, under the 400 already used, is refused; 600 is accepted and stored as the request's
		// REQUESTED_SIZE.
		error(call("PUT", path + "/shrink", SHRINK, "{\"partitionID\":10,\"sizeAfterShrunk\":300}"), "OSDRESOURCE0007");
		assertEquals(2, ok(call("PUT", path + "/shrink", SHRINK, "{\"partitionID\":10,\"sizeAfterShrunk\":600}")).getInt("shrinkStatus"));
		assertEquals(600L, value("SELECT REQUESTED_SIZE FROM OSDResourceRequest WHERE REQUEST_TYPE = 'shrink'"));
		sql("UPDATE OSDResourcePartition SET IS_PARTITION_SHRUNK = TRUE, SIZE_AFTER_SHRUNK = 600", "UPDATE OSDResourceRequest SET STATUS = 1");
		JSONObject shrunk = ok(call("GET", path + "/shrink", null, null));
		assertEquals(1, shrunk.getInt("shrinkStatus"));
		assertTrue(shrunk.getBoolean("isPartitionShrunk"));
	}

	@Test
	void imagingAndUserBackupCreateTheirRecords() throws Exception {
		long pc1 = add("PC1", 1);
		long pc2 = add("PC2", 2);
		String image = RESOURCES + "/" + pc1 + "/image";
		// Imaging is refused with OSDRESOURCE0004 until IS_COMPONENT_INSTALLED is set.
		error(call("PUT", image, IMAGE, "{\"imageName\":\"Win11\",\"repositoryID\":\"1\"}"), "OSDRESOURCE0004");
		sql("UPDATE OSDResource SET IS_COMPONENT_INSTALLED = TRUE WHERE OSD_RESOURCE_ID = " + pc1);
		assertEquals("PC1", names("?isComponentInstalled=true"));
		// A colon in the name, compression level 7 and the unknown repository 2 each fail with
		// their own code.
		error(call("PUT", image, IMAGE, "{\"imageName\":\"Win:11\",\"repositoryID\":\"1\"}"), "OSDIMAGE0003");
		error(call("PUT", image, IMAGE, "{\"imageName\":\"Win11\",\"repositoryID\":\"1\",\"compressionLevel\":7}"), "OSDIMAGE0005");
		error(call("PUT", image, IMAGE, "{\"imageName\":\"Win11\",\"repositoryID\":\"2\"}"), "OSDREPO0002");
		JSONObject created = ok(call("PUT", image, IMAGE, "{\"imageName\":\"Win11\",\"repositoryID\":\"1\"}"));
		assertTrue(created.getBoolean("imageCreationStatus"));
		// The new image row starts with IMAGE_STATUS -1 and STATUS 1, and its compression level is
		// 2 when none is sent.
		assertEquals("-1 1 2", value("SELECT IMAGE_STATUS || ' ' || STATUS || ' ' || COMPRESSION_LEVEL FROM ImageDetails WHERE IMAGE_ID = " + created.getLong("imageID")));
		// Image names are unique regardless of case, so win11 clashes with Win11.
		error(call("PUT", image, IMAGE, "{\"imageName\":\"win11\",\"repositoryID\":\"1\"}"), "OSDIMAGE0004");

		String backup = "{\"resourceIDs\":[" + pc1 + "," + pc2 + "],\"repositoryID\":\"1\"}";
		assertEquals(2, ok(call("PUT", RESOURCES + "/backupUsers", "application/backupResourceDetails.v1+json", backup)).getJSONArray("backupIDs").length());
		// A new backup of a computer becomes its active version.
		ok(call("PUT", RESOURCES + "/backupUsers", "application/backupResourceDetails.v1+json", backup));
		// Two runs for two computers leave four backup rows at -1 but only two active ones, one
		// per computer.
		assertEquals(4L, value("SELECT COUNT(*) FROM USMTBackupDetails WHERE BACKUP_STATUS = -1 AND CUSTOMER_ID = 1"));
		assertEquals(2L, value("SELECT COUNT(*) FROM USMTBackupDetails WHERE IS_ACTIVE"));

		// pc2 has backups, so it cannot be deleted.
		error(call("DELETE", RESOURCES + "/" + pc2, null, null), "OSDRESOURCE0008");
		// A computer whose image was made is kept too.
		long pc3 = add("PC3", 1);
		sql("INSERT INTO ImageDetails (IMAGE_ID, IMAGE_NAME, IMAGE_STATUS, OSD_RESOURCE_ID, CUSTOMER_ID) VALUES (9001, 'Made', 1, " + pc3 + ", 1)");
		error(call("DELETE", RESOURCES + "/" + pc3, null, null), "OSDRESOURCE0008");
	}
}
