// Host stand-in: the user the sign-in filter took for the request on this thread.
package com.me.osd.stub;

import com.me.ems.framework.uac.api.v1.model.User;

public class SignedInUser {

	private static final ThreadLocal<User> USER = new ThreadLocal<>();

	public static User get() {
		return USER.get();
	}

	public static void set(User user) {
		USER.set(user);
	}

	public static void clear() {
		USER.remove();
	}
}
