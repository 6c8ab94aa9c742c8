// Stand-in for the host's user store: users and their admin flag are the HostUser rows.
package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DMUserHandler {

	public static boolean isUserInAdminRole(Long loginID) throws SQLException {
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT IS_ADMIN FROM HostUser WHERE USER_ID = ?")) {
			statement.setObject(1, loginID);
			try (ResultSet resultSet = statement.executeQuery()) {
				return resultSet.next() && resultSet.getBoolean(1);
			}
		}
	}
}
