package com.me.smp.bitlockermanagement.api.v1.model;

import java.util.List;

/**
 * Body of the policy restore/trash/delete endpoints: {"ids":[...]}.
 */
public class BLMPolicyList {

    private List<Long> ids;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}
