/*
 * Pairs a custom group with one policy and the list of member resource IDs, plus audit fields; a
 * plain mutable bean whose only logic sits in two setters, one that keeps resourceList non-null
 * and one that turns any modifiedBy value into text.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of POST policy/collections and PUT policy/collections/{groupID}; response of
 * GET policy/collections/{groupID}. resourceID is the custom group, policyType the policy ACTION.
 */
public class BLMPolicyCollectionWrapperBean {

    private Long resourceID;
    private String name;
    /**
     * Boxed Integer fields such as cgCategory and platformID stay null when not supplied; no
     * default is filled in here.
     */
    private Integer cgCategory;
    private Integer platformID;
    private Long policyID;
    private String policyName;
    private Integer policyType;
    /**
     * actionType is a separate field from policyType; nothing in the bean links or checks the two
     * values.
     */
    private Integer actionType;
    /**
     * Starts as an empty list, so a new bean never returns null from getResourceList.
     */
    private List<Long> resourceList = new ArrayList<>();
    private String modifiedBy;
    private Boolean alertEnabled;
    private Integer retryCount;
    private Long createdTime;
    private Long modifiedTime;

    public Long getResourceID() {
        return resourceID;
    }

    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCgCategory() {
        return cgCategory;
    }

    public void setCgCategory(Integer cgCategory) {
        this.cgCategory = cgCategory;
    }

    public Integer getPlatformID() {
        return platformID;
    }

    public void setPlatformID(Integer platformID) {
        this.platformID = platformID;
    }

    public Long getPolicyID() {
        return policyID;
    }

    public void setPolicyID(Long policyID) {
        this.policyID = policyID;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public Integer getPolicyType() {
        return policyType;
    }

    public void setPolicyType(Integer policyType) {
        this.policyType = policyType;
    }

    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public List<Long> getResourceList() {
        // Returns the held list itself, so callers that add or remove IDs change this bean's
        // contents.
        return resourceList;
    }

    public void setResourceList(List<Long> resourceList) {
        // A null argument is swapped for a fresh empty list, keeping the non-null rule; a non-null
        // list is kept by reference, not copied.
        this.resourceList = resourceList != null ? resourceList : new ArrayList<>();
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    /** Takes the host's user name lookup result as is (any type); kept as text. */
    public void setModifiedBy(Object modifiedBy) {
        // toString gives the stored text, for example a Long 42 becomes "42"; null stays null, so
        // the getter can return null.
        this.modifiedBy = modifiedBy != null ? modifiedBy.toString() : null;
    }

    public Boolean getAlertEnabled() {
        return alertEnabled;
    }

    public void setAlertEnabled(Boolean alertEnabled) {
        this.alertEnabled = alertEnabled;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
}
