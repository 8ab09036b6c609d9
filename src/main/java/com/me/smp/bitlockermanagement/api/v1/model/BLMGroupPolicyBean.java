/*
 * Carries a custom group ID and a policy ID as a pair; both are boxed Longs, so either stays null
 * when the body leaves it out.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

/**
 * Body of PUT policy/collection/trash.
 */
public class BLMGroupPolicyBean {

    private Long groupID;
    private Long policyID;

    public Long getGroupID() {
        return groupID;
    }

    public void setGroupID(Long groupID) {
        this.groupID = groupID;
    }

    public Long getPolicyID() {
        return policyID;
    }

    public void setPolicyID(Long policyID) {
        this.policyID = policyID;
    }
}
