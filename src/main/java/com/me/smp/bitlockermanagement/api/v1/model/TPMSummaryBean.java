/*
 * Holds one TPM's id, manufacturer name, spec version and availability as plain, unchecked
 * accessors.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

/**
 * One TPM of the BitLocker summary (isAvaliable spelled as the callers use it).
 */
public class TPMSummaryBean {

    private Long tpmId;
    private String manufacturerName;
    private String specVersion;
    /**
     * A String, not a boolean, so the availability text is passed through exactly as set. Because
     * the accessors are getIsAvaliable and setIsAvaliable, bean-based serializers expose the
     * property as isAvaliable, with the same spelling.
     */
    private String isAvaliable;

    public Long getTpmId() {
        return tpmId;
    }

    public void setTpmId(Long tpmId) {
        this.tpmId = tpmId;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    public String getSpecVersion() {
        return specVersion;
    }

    public void setSpecVersion(String specVersion) {
        this.specVersion = specVersion;
    }

    public String getIsAvaliable() {
        return isAvaliable;
    }

    public void setIsAvaliable(String isAvaliable) {
        this.isAvaliable = isAvaliable;
    }
}
