// Stand-in for the host's customer service: customers are the CustomerInfo rows, the current one comes from CustomerInfoThreadLocal.
package com.me.devicemanagement.framework.server.customer;

import com.adventnet.db.api.RelationalAPI;
import com.me.osd.stub.StubSettings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class CustomerInfoUtil {

	/** This host is never the cloud (SAS) edition. */
	public static boolean isSAS = false;

	private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

	public static CustomerInfoUtil getInstance() {
		return INSTANCE;
	}

	public static boolean isSAS() {
		return isSAS;
	}

	/** The standalone OS deployment product, as the product-code setting names it. */
	public static boolean isOSDProduct() {
		return "OSD".equalsIgnoreCase(StubSettings.get("osd.product.code", "OSD"));
	}

	public Long getCustomerId() {
		return CustomerInfoThreadLocal.getCustomerId();
	}

	public boolean isMSP() {
		return Boolean.parseBoolean(StubSettings.get("osd.msp", "false"));
	}

	public String getCustomerName(Long customerID) throws SQLException {
		Properties customer = getCustomerInfo(customerID);
		return customer == null ? null : customer.getProperty("CUSTOMER_NAME");
	}

	/** The customer's CustomerInfo columns by name, or null when there is no such customer. */
	public Properties getCustomerInfo(Long customerID) throws SQLException {
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT * FROM CustomerInfo WHERE CUSTOMER_ID = ?")) {
			statement.setObject(1, customerID);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (!resultSet.next()) {
					return null;
				}
				Properties customer = new Properties();
				ResultSetMetaData metaData = resultSet.getMetaData();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					if (resultSet.getObject(i) != null) {
						customer.put(metaData.getColumnLabel(i), resultSet.getObject(i));
					}
				}
				return customer;
			}
		}
	}

	/** Every customer (CUSTOMER_ID, CUSTOMER_NAME) by name: the stand-in gives every user all customers. */
	public List getCustomerDetailsForUser(Long userID) throws SQLException {
		List customers = new ArrayList();
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT CUSTOMER_ID, CUSTOMER_NAME FROM CustomerInfo ORDER BY CUSTOMER_NAME");
				ResultSet resultSet = statement.executeQuery()) {
			while (resultSet.next()) {
				HashMap customer = new HashMap();
				customer.put("CUSTOMER_ID", resultSet.getLong(1));
				customer.put("CUSTOMER_NAME", resultSet.getString(2));
				customers.add(customer);
			}
		}
		return customers;
	}
}
