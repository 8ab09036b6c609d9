package com.me.smp.bitlockermanagement.api.v1.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * One policy of GET policy/allpolicies. It carries the Properties the host's
 * SMPPolicyDataProvider.getAllPolicies returns for the policy (e.g. policyID, policyName,
 * status) and serializes each key as a JSON field, in key order.
 */
public class PolicyStatusBean {

    private Map<String, Object> properties = new TreeMap<>();

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Properties props) {
        properties = new TreeMap<>();
        if (props != null) {
            for (Map.Entry<Object, Object> entry : props.entrySet()) {
                properties.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
    }
}
