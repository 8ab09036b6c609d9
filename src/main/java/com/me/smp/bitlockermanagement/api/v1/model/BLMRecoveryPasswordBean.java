/*
 * Carries a computer name and ID, an audit flag, an ID, a status and a password for one request; a
 * plain bean that stores each value as given.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

/**
 * Body of POST recoverypasswords; password is UTF-16LE encoded by the client.
 */
public class BLMRecoveryPasswordBean {

    private String computer;
    private Long resourceId;
    /**
     * Boxed Boolean, so unlike the primitive audit flags of the other beans it can be null as well
     * as true or false.
     */
    private Boolean auditEnabled;
    private Long id;
    private Integer resourceStatus;
    /**
     * Held as the received string; this bean does no decoding or checking of the encoding.
     */
    private String password;

    public String getComputer() {
        return computer;
    }

    public void setComputer(String computer) {
        this.computer = computer;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public Boolean getAuditEnabled() {
        return auditEnabled;
    }

    public void setAuditEnabled(Boolean auditEnabled) {
        this.auditEnabled = auditEnabled;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getResourceStatus() {
        return resourceStatus;
    }

    public void setResourceStatus(Integer resourceStatus) {
        this.resourceStatus = resourceStatus;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
