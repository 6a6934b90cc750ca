/*
 * Holds the Account a lock-account call returns, readable through its getter only.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.Account;

public class LockAccountResponse {
    private Account account;

    public Account getAccount() {
        return account;
    }
}
