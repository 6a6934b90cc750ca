// Stand-in for the portal host's API handler contract (plain: the members the connector calls).
package com.pelvaro.cpbm.platform.spi;

import com.vmops.model.User;
import com.vmops.service.exceptions.CloudServiceApiException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Serves the API calls the host's API proxy forwards to a connector.
 */
public interface APIHandler {

    APIResponseObject execute(APICall apiCall);

    List<APIAccessDecisionVoter> getAPIAccessDecisionVoters();

    APIResponseObject getErrorResponse(APICall apiCall, CloudServiceApiException ex, int httpStatus);

    APICall getAPICall(HttpServletRequest request, User user);
}
