// Stand-in for the host's signed-in user, handed to resources as the request's principal.
package com.me.ems.framework.uac.api.v1.model;

import java.security.Principal;

public class User implements Principal {

	private final Long userID;
	private final String name;
	private final boolean adminUser;

	public User(Long userID, String name, boolean adminUser) {
		this.userID = userID;
		this.name = name;
		this.adminUser = adminUser;
	}

	@Override
	public String getName() {
		return name;
	}

	public Long getUserID() {
		return userID;
	}

	public boolean isAdminUser() {
		return adminUser;
	}
}
