// Stand-in for the portal host's API access voter contract (plain: the members the connector calls).
package com.pelvaro.cpbm.platform.spi;

/**
 * Decides whether an API call through the host's API proxy may go on.
 */
public interface APIAccessDecisionVoter {

    enum AccessVote {
        GRANTED,
        DENIED
    }

    AccessVote vote(APICall apiCall);
}
