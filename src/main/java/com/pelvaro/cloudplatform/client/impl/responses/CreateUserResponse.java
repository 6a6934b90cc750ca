/*
 * Holds one User; getUser returns that reference, null until it is set.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.User;

public class CreateUserResponse extends
		CloudStackResponse {

	private User user;

	public User getUser() {
		return user;
	}
}
