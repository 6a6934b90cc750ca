/*
 * Wraps a User list; getUsers returns the held List itself, unchanged.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.User;

import java.util.List;

public class ListUsersResponse extends
		CloudStackResponse {

	private List<User> users;

	public List<User> getUsers() {
		return users;
	}
}
