/*
 * Holds only the policy ID, boxed so it is null until set.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

/**
 * Response of the policy create/update endpoints.
 */
public class BitLockerCreatedWrapperBean {

    private Long policyID;

    public Long getPolicyID() {
        return policyID;
    }

    public void setPolicyID(Long policyID) {
        this.policyID = policyID;
    }
}
