/*
 * Holds one recovery key entry with its ID, key text, creation and change times, and an audit
 * flag; setters store values as given.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

/**
 * A recovery key of a BLMRecKeyDriveBean.
 */
public class BLMRecKeyKPTBean {

    private Long kptID;
    private String key;
    /**
     * Both time fields are boxed Longs and stay null when not set.
     */
    private Long createdTime;
    private Long modifiedTime;
    /**
     * Primitive, so an unset flag reads false; the "is" getter makes the bean property name
     * "audit".
     */
    private boolean audit;

    public Long getKptID() {
        return kptID;
    }

    public void setKptID(Long kptID) {
        this.kptID = kptID;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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

    public boolean isAudit() {
        return audit;
    }

    public void setAudit(boolean audit) {
        this.audit = audit;
    }
}
