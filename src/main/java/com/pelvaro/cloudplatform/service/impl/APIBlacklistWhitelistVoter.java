/*
 * Grants or denies an API call using only its name, checked against a whitelist and a blacklist
 * that are supplied when the voter is built.
 */
package com.pelvaro.cloudplatform.service.impl;

import com.pelvaro.cpbm.platform.spi.APIAccessDecisionVoter;
import com.pelvaro.cpbm.platform.spi.APICall;

import java.util.HashSet;
import java.util.Set;

public class APIBlacklistWhitelistVoter implements APIAccessDecisionVoter {

    private Set<String> apiWhiteList = new HashSet<String>();
    private Set<String> apiBlackList = new HashSet<String>();

    /**
     * Package-private. The given sets replace the empty defaults, so passing null makes the first
     * vote throw when size is read.
     */
    APIBlacklistWhitelistVoter(Set<String> apiWhiteList, Set<String> apiBlackList) {
        this.apiWhiteList = apiWhiteList;
        this.apiBlackList = apiBlackList;
    }

    public Set<String> getApiWhiteList() {
        return apiWhiteList;
    }

    public void setApiWhiteList(Set<String> apiWhiteList) {
        this.apiWhiteList = apiWhiteList;
    }

    public Set<String> getApiBlackList() {
        return apiBlackList;
    }

    public void setApiBlackList(Set<String> apiBlackList) {
        this.apiBlackList = apiBlackList;
    }

    @Override
    public AccessVote vote(APICall apiCall) {
        if (isApiPermitted(apiCall.getApiName())) {
            return AccessVote.GRANTED;
        } else {
            return AccessVote.DENIED;
        }
    }

    /**
     * A whitelist with entries always wins: with whitelist {listZones} and blacklist {listZones},
     * listZones is permitted and every other name is denied. The blacklist applies only when the
     * whitelist is empty, and with both empty every name is permitted. Matching is exact and
     * case-sensitive.
     */
    public boolean isApiPermitted(String apiName) {
        if (apiWhiteList.size() > 0) {
            return isApiWhiteListed(apiName);
        } else if (apiBlackList.size() > 0) {
            return !isApiBlackListed(apiName);
        } else {
            return true;
        }
    }

    private boolean isApiWhiteListed(String command) {
        return apiWhiteList.contains(command);
    }

    private boolean isApiBlackListed(String command) {
        return apiBlackList.contains(command);
    }
}
