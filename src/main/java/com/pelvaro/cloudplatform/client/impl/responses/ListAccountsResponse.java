/*
 * Wraps an Account list; getAccounts returns the held List itself, not a copy.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.Account;

import java.util.List;

public class ListAccountsResponse extends CloudStackResponse {

	private List<Account> accounts;

	public List<Account> getAccounts() {
		return accounts;
	}

}
