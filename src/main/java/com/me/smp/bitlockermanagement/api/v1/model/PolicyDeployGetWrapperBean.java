/*
 * Wraps the per-policy status beans as one list property. Each PolicyStatusBean flattens its own
 * keys into the JSON, so this wrapper only adds the outer list name.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

import java.util.List;

/**
 * Response of GET policy/allpolicies.
 */
public class PolicyDeployGetWrapperBean {

    private List<PolicyStatusBean> policyStatusBeans;

    public List<PolicyStatusBean> getPolicyStatusBeans() {
        return policyStatusBeans;
    }

    public void setPolicyStatusBeans(List<PolicyStatusBean> policyStatusBeans) {
        this.policyStatusBeans = policyStatusBeans;
    }
}
