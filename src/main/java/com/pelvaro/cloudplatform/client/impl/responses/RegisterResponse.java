/*
 * Response holding the UserKeys returned by a register call, through one field with a getter and a
 * setter.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.UserKeys;

public class RegisterResponse extends CloudStackResponse {
    private UserKeys userkeys; 
    
    public UserKeys getUserkeys() {
        return userkeys;
    }
    
    public void setUserKeys(UserKeys userKeys) {
        this.userkeys = userKeys;
    }
}
