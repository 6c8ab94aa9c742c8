// Host stand-in for sign-in: header X-User names a HostUser row, which becomes the request's User principal with its roles; no passwords or tokens.
package com.me.osd.stub;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(1000)
public class HostSignInFilter implements ContainerRequestFilter {

	@Override
	public void filter(ContainerRequestContext requestContext) {
		// Pooled threads start every request with no customer and no user.
		CustomerInfoThreadLocal.clear();
		SignedInUser.clear();
		String loginName = requestContext.getHeaderString("X-User");
		User user = null;
		List<String> roles = null;
		if (loginName != null) {
			try (Connection connection = RelationalAPI.getInstance().getConnection();
					PreparedStatement statement = connection.prepareStatement("SELECT USER_ID, IS_ADMIN, ROLES FROM HostUser WHERE LOGIN_NAME = ?")) {
				statement.setString(1, loginName);
				try (ResultSet resultSet = statement.executeQuery()) {
					if (resultSet.next()) {
						user = new User(resultSet.getLong(1), loginName, resultSet.getBoolean(2));
						roles = Arrays.asList(String.valueOf(resultSet.getString(3)).split(","));
					}
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		if (user == null) {
			requestContext.abortWith(APIResponse.errorResponse(new APIException(Response.Status.UNAUTHORIZED, "USER0001", "USER0001")));
			return;
		}
		SignedInUser.set(user);
		final User principal = user;
		final List<String> userRoles = roles;
		requestContext.setSecurityContext(new SecurityContext() {
			@Override
			public Principal getUserPrincipal() {
				return principal;
			}

			@Override
			public boolean isUserInRole(String role) {
				return userRoles.contains(role);
			}

			@Override
			public boolean isSecure() {
				return false;
			}

			@Override
			public String getAuthenticationScheme() {
				return "X-User";
			}
		});
	}
}
