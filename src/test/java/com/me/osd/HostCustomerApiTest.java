/*
 * Exercises the customer endpoints over HTTP. Each case adds a customer with one deployed machine,
 * deletes it, and then reads the database tables directly to see where the customer and its
 * machine ended up. Every add and delete call sends the header X-Customer with the value all. The
 * SQL checks run after each request returns, so each check reads the state left by the request
 * before it.
 */
package com.me.osd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class HostCustomerApiTest extends ApiTestSupport {

	/**
	 * Adds the customer by POST and reads the customerID from the reply. It then inserts a live
	 * (LIVE_STATUS 1) machine of type 2 for that customer straight into the table, so the deletion
	 * has a machine to carry over. The name is pasted into the JSON body unescaped, so it must not
	 * contain quotes.
	 */
	private static long addCustomerWithMachine(String name, long machineID) throws Exception {
		HttpResponse<String> added = call("POST", "customers", "application/json", "{\"customerName\":\"" + name + "\"}", "X-Customer", "all");
		long customerID = json(added).getLong("customerID");
		sql("INSERT INTO DeployedMachines (MACHINE_ID, MACHINE_TYPE, LIVE_STATUS, CUSTOMER_ID) VALUES (" + machineID + ", 2, 1, " + customerID + ")");
		return customerID;
	}

	@Test
	void addedCustomersGetDefaultDataAndDeletedOnesKeepTheirMachines() throws Exception {
		long lab = addCustomerWithMachine("Lab", 10);
		// Adding a customer seeds three ShareRepository rows with STATUS 0 for it.
		assertEquals(3L, value("SELECT COUNT(*) FROM ShareRepository WHERE STATUS = 0 AND CUSTOMER_ID = " + lab));
		assertEquals(200, call("DELETE", "customers/" + lab, null, null, "X-Customer", "all").statusCode());
		assertEquals("Lab (Deleted)", value("SELECT CUSTOMER_NAME FROM OSDDeletedCustomerDetails WHERE ORIGINAL_CUSTOMER_ID = " + lab));
		// The mapping is keyed by the deleted record's own CUSTOMER_ID, which is reached through
		// ORIGINAL_CUSTOMER_ID.
		assertEquals(10L, value("SELECT m.MACHINE_ID FROM DeletedCustomerToMachineMapping m JOIN OSDDeletedCustomerDetails d ON d.CUSTOMER_ID = m.CUSTOMER_ID WHERE d.ORIGINAL_CUSTOMER_ID = " + lab));
		// After the move, the machine row keeps no customer.
		assertEquals(null, value("SELECT CUSTOMER_ID FROM DeployedMachines WHERE MACHINE_ID = 10"));
		assertEquals(0L, value("SELECT COUNT(*) FROM CustomerInfo WHERE CUSTOMER_ID = " + lab));

		// The next deleted "Lab" takes the first free name.
		long secondLab = addCustomerWithMachine("Lab", 11);
		call("DELETE", "customers/" + secondLab, null, null, "X-Customer", "all");
		// "Lab (Deleted)" is already taken, so the suffix -02 goes before " (Deleted)".
		assertEquals("Lab-02 (Deleted)", value("SELECT CUSTOMER_NAME FROM OSDDeletedCustomerDetails WHERE ORIGINAL_CUSTOMER_ID = " + secondLab));

		// A failed deletion takes the record back; a customer that never used the module gets none.
		long failing = addCustomerWithMachine("Lab", 12);
		// The fail=true query parameter makes the deletion answer 500 and roll back.
		assertEquals(500, call("DELETE", "customers/" + failing + "?fail=true", null, null, "X-Customer", "all").statusCode());
		assertEquals(0L, value("SELECT COUNT(*) FROM OSDDeletedCustomerDetails WHERE ORIGINAL_CUSTOMER_ID = " + failing));
		assertEquals(failing, value("SELECT CUSTOMER_ID FROM DeployedMachines WHERE MACHINE_ID = 12"));
		// This customer's only machine is made not live, and that is what leaves it without a
		// deleted-customer record on the next delete.
		sql("UPDATE DeployedMachines SET LIVE_STATUS = 0 WHERE MACHINE_ID = 12");
		call("DELETE", "customers/" + failing, null, null, "X-Customer", "all");
		assertEquals(0L, value("SELECT COUNT(*) FROM OSDDeletedCustomerDetails WHERE ORIGINAL_CUSTOMER_ID = " + failing));
		// A 404 on the repeat call shows that the previous delete did remove the customer.
		assertEquals(404, call("DELETE", "customers/" + failing, null, null, "X-Customer", "all").statusCode());
	}

	@Test
	void failedDeletionTakesBackItsMachineMapping() throws Exception {
		long failing = addCustomerWithMachine("Bench", 20);
		assertEquals(500, call("DELETE", "customers/" + failing + "?fail=true", null, null, "X-Customer", "all").statusCode());
		// No mapping row is left behind for machine 20 after the rolled-back deletion.
		assertEquals(0L, value("SELECT COUNT(*) FROM DeletedCustomerToMachineMapping WHERE MACHINE_ID = 20"));
	}
}
