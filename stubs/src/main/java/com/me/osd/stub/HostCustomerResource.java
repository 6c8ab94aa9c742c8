// Host stand-in for customer management: POST /emsapi/customers adds a customer and DELETE /emsapi/customers/{id} deletes one
// (?fail=true makes the host's own deletion step fail), calling the module's customer hooks where the host does.
package com.me.osd.stub;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.server.util.OSDCustomerUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("customers")
public class HostCustomerResource {

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response add(String body) throws Exception {
		String name = new JSONObject(body).optString("customerName", "").trim();
		if (name.isEmpty()) {
			return APIResponse.errorResponse(new APIException("GENERIC0003", null, "customerName"));
		}
		long customerID;
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement("INSERT INTO CustomerInfo (CUSTOMER_NAME) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
			statement.setString(1, name);
			statement.executeUpdate();
			try (ResultSet keys = statement.getGeneratedKeys()) {
				keys.next();
				customerID = keys.getLong(1);
			}
		}
		// Customer administration works across customers.
		CustomerInfoThreadLocal.setSkipCustomerFilter("true");
		OSDCustomerUtil.getInstance().populateDefaultCustomerSpecificData(customerID);
		return Response.ok(new JSONObject().put("customerID", customerID).toString()).build();
	}

	@DELETE
	@Path("{customerID}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response delete(@PathParam("customerID") Long customerID, @QueryParam("fail") boolean fail) throws Exception {
		if (CustomerInfoUtil.getInstance().getCustomerInfo(customerID) == null) {
			return APIResponse.errorResponse(new APIException(Response.Status.NOT_FOUND, "OSDLICENSE0014", "OSDLICENSE0014"));
		}
		CustomerInfoThreadLocal.setSkipCustomerFilter("true");
		OSDCustomerUtil.getInstance().handleDeletedCustomerLicense(customerID);
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			connection.setAutoCommit(false);
			try (PreparedStatement machines = connection.prepareStatement("UPDATE DeployedMachines SET CUSTOMER_ID = NULL WHERE CUSTOMER_ID = ?");
					PreparedStatement customer = connection.prepareStatement("DELETE FROM CustomerInfo WHERE CUSTOMER_ID = ?")) {
				machines.setLong(1, customerID);
				machines.executeUpdate();
				if (fail) {
					throw new SQLException("The host's deletion of customer " + customerID + " failed");
				}
				customer.setLong(1, customerID);
				customer.executeUpdate();
				connection.commit();
			} catch (SQLException e) {
				connection.rollback();
				OSDCustomerUtil.getInstance().customerDeletionFailedHandling(customerID);
				return APIResponse.errorResponse(new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "GENERIC0005"));
			} finally {
				connection.setAutoCommit(true);
			}
		}
		return Response.ok(new JSONObject().put("customerDeleted", true).toString()).build();
	}
}
