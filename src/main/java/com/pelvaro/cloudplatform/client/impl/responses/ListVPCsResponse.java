/*
 * Holds the VPCs read from a listVPCs reply; CloudServiceImpl.listVPCs turns a null list into an
 * empty one.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.VPC;

import java.util.List;

public class ListVPCsResponse extends CloudStackResponse {

    private List<VPC> vpcs;

    public List<VPC> getVpcs() {
        return vpcs;
    }
}
